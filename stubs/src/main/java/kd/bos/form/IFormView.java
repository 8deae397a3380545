// Stand-in for the host platform's API: a form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * A form view: its data model and what the form shows the user.
 */
public interface IFormView {

    /**
     * The view's data model.
     */
    IDataModel getModel();

    /**
     * Shows a tip to the user.
     */
    void showTipNotification(String message);

    /**
     * Lets the user download the file at the url.
     */
    void download(String url);

    /**
     * Refreshes the control with the key.
     */
    void updateView(String key);

    /**
     * Opens another form.
     */
    void showForm(FormShowParameter parameter);

    /**
     * The view that opened this one, or {@code null}.
     */
    IFormView getParentView();

    /**
     * The entity (form) id of the view.
     */
    String getEntityId();

    /**
     * The parameter the view was shown with.
     */
    FormShowParameter getFormShowParameter();
}
