// Stand-in for the host platform's API: the ORM entry point, here only for id generation.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datamanager.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * New ids for rows of the type, drawn from the store's generator.
     */
    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
