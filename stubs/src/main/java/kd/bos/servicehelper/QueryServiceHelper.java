// Stand-in for the host platform's API: existence queries against the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.MemoryStore;

public class QueryServiceHelper {

    /**
     * Whether the entity has a record of that primary key (a Long, or a numeric String).
     */
    public static boolean exists(String entityName, Object pk) {
        String table = EntityMetadataCache.getDataEntityType(entityName).getTableName();
        return MemoryStore.rows(table).containsKey(DynamicProperty.toDecimal(pk).longValue());
    }
}
