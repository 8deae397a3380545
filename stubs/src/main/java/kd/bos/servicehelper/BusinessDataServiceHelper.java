// Stand-in for the host platform's API: loads data objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Fresh objects of the entity (all its fields; the select list is not needed) that match
     * every filter.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * As {@link #load(String, String, QFilter[])}, sorted by {@code orderBy} ("field [asc|desc], ...").
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : MemoryStore.readAll(EntityMetadataCache.getDataEntityType(entityName))) {
            if (matches(object, filters)) {
                list.add(object);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            list.sort(comparator(orderBy));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The object of that primary key (a Long, or a numeric String), or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return MemoryStore.read(type, DynamicProperty.toDecimal(pk).longValue());
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * The first object matching every filter, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    static boolean matches(DynamicObject object, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(object)) {
                return false;
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.trim().split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return comparator;
    }
}
