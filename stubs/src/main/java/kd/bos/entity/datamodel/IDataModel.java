// Stand-in for the host platform's API: the data model of a form view.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The data model of a form view: one data object of the form's entity.
 */
public interface IDataModel {

    /**
     * The form's data object.
     */
    DynamicObject getDataEntity();

    /**
     * The rows of the entry with the key.
     */
    DynamicObjectCollection getEntryEntity(String key);

    /**
     * Puts the rows into the model's collection of the entry they belong to.
     */
    void updateEntryCache(DynamicObjectCollection rows);
}
