// Stand-in for the host platform's API: deletes records (with their entry rows) from the
// in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    /**
     * Deletes the records of the entity matching every filter; returns how many.
     */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject object : objects) {
            MemoryStore.delete(type, (Long) object.getPkValue());
        }
        return objects.length;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type, DynamicProperty.toDecimal(pk).longValue());
        }
    }
}
