// Stand-in for the host platform's API: writes data objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datamanager.MemoryStore;

public class SaveServiceHelper {

    /**
     * Inserts objects built in code (also with an id set by hand) and updates stored ones; an
     * object read from the store whose record was deleted since is not created again.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.write(object, true);
        }
        return objects;
    }

    /**
     * Updates the stored records of the objects; objects without a record are skipped.
     */
    public static void update(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            MemoryStore.write(object, false);
        }
    }
}
