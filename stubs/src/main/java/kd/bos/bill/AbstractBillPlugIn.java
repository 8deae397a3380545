// Stand-in for the host platform's API: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * The base of bill form plug-ins: the plug-in works on its view. The host (or a test) sets the view.
 */
public class AbstractBillPlugIn {

    private IFormView view;

    /**
     * The plug-in's view.
     */
    public IFormView getView() {
        return view;
    }

    /**
     * Sets the plug-in's view.
     */
    public void setView(IFormView view) {
        this.view = view;
    }
}
