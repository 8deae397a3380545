// Stand-in for the host platform's API: entity types read from the JSON metadata on the classpath
// (metadata/<name>.json) and cached.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.datamanager.MemoryStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /**
     * The type of the entity of that name. An unknown name throws IllegalArgumentException.
     */
    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = read(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    private static MainEntityType read(String entityName) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityName);
            }
            json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(entityName, json.getString("table"));
        addFields(type, json.getJSONObject("fields"), false);
        return type;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Adds the implicit id (and seq of entry rows) and the declared fields, and registers the
     * type's table with the store.
     */
    private static void addFields(DynamicObjectType type, JSONObject fields, boolean entry) {
        type.getProperties().add(new DynamicProperty("id", "id", entry ? "fentryid" : "fid"));
        if (entry) {
            type.getProperties().add(new DynamicProperty("seq", "integer", "fseq"));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue()
                    : new JSONObject().fluentPut("type", field.getValue());
            String kind = spec.getString("type");
            String alias = spec.containsKey("column") ? spec.getString("column") : "f" + name;
            switch (kind) {
                case "amount":
                    type.getProperties().add(new AmountProp(name, alias));
                    break;
                case "combo":
                    type.getProperties().add(new ComboProp(name, alias, spec.getString("default")));
                    break;
                case "basedata":
                    type.getProperties().add(new BasedataProp(name, alias, spec.getString("target")));
                    break;
                case "itemclass":
                    type.getProperties().add(new ItemClassProp(name, alias, spec.getString("typeField")));
                    break;
                case "entry":
                    DynamicObjectType entryType = new DynamicObjectType(name, spec.getString("table"));
                    addFields(entryType, spec.getJSONObject("fields"), true);
                    type.getProperties().add(new EntryProp(name, entryType));
                    break;
                case "mulbasedata":
                    String table = spec.containsKey("table") ? spec.getString("table") : type.getTableName() + "_" + name;
                    DynamicObjectType rowType = new DynamicObjectType(name, table);
                    addFields(rowType, new JSONObject().fluentPut("fbasedataid",
                            new JSONObject().fluentPut("type", "basedata").fluentPut("target", spec.getString("target"))), true);
                    type.getProperties().add(new MulBasedataProp(name, rowType));
                    break;
                case "text":
                case "integer":
                case "decimal":
                case "boolean":
                case "date":
                    type.getProperties().add(new DynamicProperty(name, kind, alias));
                    break;
                default:
                    // Only the field kinds listed above are understood here and any other throws
                    // IllegalArgumentException, whereas the platform's entity metadata offers many
                    // more kinds of property.
                    throw new IllegalArgumentException("Unknown field kind " + kind + " of " + name + " in " + type.getName());
            }
        }
        MemoryStore.register(type);
    }
}
