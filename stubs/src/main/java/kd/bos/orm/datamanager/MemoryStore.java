// Stand-in for the host platform's database: one in-memory store of rows per table, shared by the
// whole JVM. Entry rows live in the entry's own table with their parent's id; entity names that
// declare the same table see the same rows.
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class MemoryStore {
    private static final String PARENT = "$parent";
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final Map<String, DynamicObjectType> TABLE_TYPES = new HashMap<>();

    private MemoryStore() {
    }

    /**
     * A new id, far above any id a caller sets by hand.
     */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /**
     * Makes a type's table known, so that SQL can address its columns.
     */
    public static synchronized void register(DynamicObjectType type) {
        TABLE_TYPES.putIfAbsent(type.getTableName().toLowerCase(), type);
    }

    /**
     * A type whose table has that name, or null.
     */
    public static synchronized DynamicObjectType typeOfTable(String table) {
        return TABLE_TYPES.get(table.toLowerCase());
    }

    /**
     * The live rows of a table, by id.
     */
    public static synchronized Map<Long, Map<String, Object>> rows(String table) {
        return TABLES.computeIfAbsent(table.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /**
     * Fresh objects of the type for every header row of its table.
     */
    public static synchronized List<DynamicObject> readAll(DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : rows(type.getTableName()).values()) {
            list.add(read(type, row));
        }
        return list;
    }

    /**
     * A fresh object of the type for the row of that id, or null.
     */
    public static synchronized DynamicObject read(DynamicObjectType type, long id) {
        Map<String, Object> row = rows(type.getTableName()).get(id);
        return row == null ? null : read(type, row);
    }

    private static DynamicObject read(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty) {
                DynamicObjectType rowType = ((ICollectionProperty) property).getItemType();
                List<Map<String, Object>> children = children(rowType, (Long) row.get("id"));
                children.sort(Comparator.comparingInt(child -> (Integer) child.getOrDefault("seq", 0)));
                for (Map<String, Object> child : children) {
                    object.getDynamicObjectCollection(name).add(read(rowType, child));
                }
            } else if (row.containsKey(name)) {
                object.set(name, row.get(name));
            }
        }
        object.setFromStore(true);
        return object;
    }

    private static List<Map<String, Object>> children(DynamicObjectType rowType, Long parentId) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : rows(rowType.getTableName()).values()) {
            if (parentId.equals(child.get(PARENT))) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Writes an object: a missing id is assigned; its own fields are merged into the row; its entry
     * rows replace the stored ones. With insert false, or for an object read from the store whose
     * row was deleted since, nothing is written.
     */
    public static synchronized void write(DynamicObject object, boolean insert) {
        Map<Long, Map<String, Object>> table = rows(object.getDynamicObjectType().getTableName());
        boolean exists = table.containsKey((Long) object.getPkValue());
        if (exists || insert && !object.isFromStore()) {
            write(object, null);
        }
    }

    private static void write(DynamicObject object, Long parentId) {
        DynamicObjectType type = object.getDynamicObjectType();
        if ((Long) object.getPkValue() == 0L) {
            object.set("id", nextId());
        }
        Long id = (Long) object.getPkValue();
        Map<String, Object> row = rows(type.getTableName()).computeIfAbsent(id, k -> new HashMap<>());
        if (parentId != null) {
            row.put(PARENT, parentId);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty) {
                DynamicObjectType rowType = ((ICollectionProperty) property).getItemType();
                Set<Long> kept = new HashSet<>();
                int seq = 0;
                for (DynamicObject child : object.getDynamicObjectCollection(name)) {
                    child.set("seq", ++seq);
                    write(child, id);
                    kept.add((Long) child.getPkValue());
                }
                for (Map<String, Object> child : children(rowType, id)) {
                    if (!kept.contains(child.get("id"))) {
                        delete(rowType, (Long) child.get("id"));
                    }
                }
            } else if (property instanceof BasedataProp) {
                long referenceId = object.getReferenceId((BasedataProp) property);
                row.put(name, referenceId == 0L ? null : referenceId);
            } else {
                row.put(name, object.get(name));
            }
        }
        object.setFromStore(true);
    }

    /**
     * Deletes the row of that id and its entry rows.
     */
    public static synchronized void delete(DynamicObjectType type, long id) {
        if (rows(type.getTableName()).remove(id) == null) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                DynamicObjectType rowType = ((ICollectionProperty) property).getItemType();
                for (Map<String, Object> child : children(rowType, id)) {
                    delete(rowType, (Long) child.get("id"));
                }
            }
        }
    }
}
