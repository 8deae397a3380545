// Stand-in for the host platform's API: a form view that records what it was asked to do.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A view of one form, without a user interface. Its model holds a new data object of the form's
 * entity. The view keeps the forms it was asked to show, its tips, its downloads and the keys it
 * was asked to update, for the caller to read.
 */
public class StandInFormView implements IFormView {

    private final String formId;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Model model;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> downloadUrls = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private IFormView parentView;

    /**
     * Creates the view of the form; its show parameter carries the form id.
     */
    public StandInFormView(String formId) {
        this.formId = formId;
        this.formShowParameter.setFormId(formId);
        this.model = new Model(new DynamicObject(EntityMetadataCache.getDataEntityType(formId)));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void download(String url) {
        downloadUrls.add(url);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /**
     * Sets the view that opened this one.
     */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * The form id.
     */
    @Override
    public String getEntityId() {
        return formId;
    }

    /**
     * The view's own show parameter (set its app id here).
     */
    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * The parameters of the forms the view was asked to show, in order.
     */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /**
     * The tips shown, in order.
     */
    public List<String> getTipNotifications() {
        return Collections.unmodifiableList(tipNotifications);
    }

    /**
     * The urls offered for download, in order.
     */
    public List<String> getDownloadUrls() {
        return Collections.unmodifiableList(downloadUrls);
    }

    /**
     * The keys the view was asked to update, in order.
     */
    public List<String> getUpdatedKeys() {
        return Collections.unmodifiableList(updatedKeys);
    }

    /**
     * The model: one data object of the form's entity.
     */
    private static final class Model implements IDataModel {

        private final DynamicObject dataEntity;

        Model(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String key) {
            return dataEntity.getDynamicObjectCollection(key);
        }

        /**
         * Puts the rows into the entry they belong to (an entry row type is named after its entry).
         */
        @Override
        public void updateEntryCache(DynamicObjectCollection rows) {
            dataEntity.set(rows.getDynamicObjectType().getName(), rows);
        }
    }
}
