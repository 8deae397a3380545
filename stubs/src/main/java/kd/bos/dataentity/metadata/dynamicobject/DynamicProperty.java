// Stand-in for the host platform's API: a plain property (text, integer, decimal, boolean, date,
// the implicit id) with its column alias, its default and the conversion of values set into it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String alias;

    public DynamicProperty(String name, String kind, String alias) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The field kind of the metadata: text, integer, decimal, amount, boolean, date, combo, id, ...
     */
    public String getKind() {
        return kind;
    }

    /**
     * The DB column of the field.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * The value a new object starts with.
     */
    public Object getDefaultValue() {
        return convert(null);
    }

    /**
     * Converts a value set into this property to the property's kind.
     */
    public Object convert(Object value) {
        switch (kind) {
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            case "integer":
                return toDecimal(value).intValue();
            case "decimal":
            case "amount":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return value == null || value instanceof Date ? value : new Date(((Number) value).longValue());
            case "id":
                return toDecimal(value).longValue();
            default:
                throw new IllegalStateException("Unknown field kind " + kind + " of " + name);
        }
    }

    /**
     * Numbers, numeric Strings, booleans and null (zero) as a BigDecimal.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * Booleans, "1"/"true" and non-zero numbers are true.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
