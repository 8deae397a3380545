// Stand-in for the host platform's API: a query filter, evaluated in memory against data objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * Adds a condition joined by AND and returns this filter.
     */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * Adds a condition joined by OR and returns this filter.
     */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /**
     * Whether the object matches; AND binds before OR, each nested filter is one group.
     */
    public boolean test(DynamicObject object) {
        // This stub evaluates the filter in Java against the values already loaded on the object,
        // whereas the platform's QFilter is turned into an SQL condition that the database
        // evaluates. Joins are folded left to right with AND binding first, so a.and(b).or(c)
        // gives group a, then a∧b, then on OR result a∧b and group c, returning (a∧b)∨c.
        boolean result = false;
        boolean group = testSelf(object);
        for (Object[] nest : nests) {
            boolean matches = ((QFilter) nest[1]).test(object);
            if ("and".equals(nest[0])) {
                group = group && matches;
            } else {
                result = result || group;
                group = matches;
            }
        }
        return result || group;
    }

    private boolean testSelf(DynamicObject object) {
        for (Object candidate : values(object, property)) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object candidate) {
        switch (cp) {
            case "is null":
                return candidate == null;
            case "is not null":
                return candidate != null;
            case "=":
                return same(candidate, value);
            case "!=":
            case "<>":
                return !same(candidate, value);
            case ">=":
                return compare(candidate, value) >= 0;
            case "<=":
                return compare(candidate, value) <= 0;
            case ">":
                return compare(candidate, value) > 0;
            case "<":
                return compare(candidate, value) < 0;
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                return options.stream().anyMatch(option -> same(candidate, option));
            default:
                throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    /**
     * The values a path takes on an object: a field, {@code YEAR(date)}, {@code X_id}, or a dotted
     * path through entries (one value per row), references (their id, or on into their fields).
     */
    public static List<Object> values(DynamicObject object, String path) {
        String trimmed = path.trim();
        List<Object> values = new ArrayList<>();
        if (trimmed.toUpperCase().startsWith("YEAR(") && trimmed.endsWith(")")) {
            for (Object date : values(object, trimmed.substring(5, trimmed.length() - 1))) {
                values.add(date == null ? null : ((Date) date).toInstant().atZone(ZoneId.systemDefault()).getYear());
            }
            return values;
        }
        walk(object, trimmed.split("\\."), 0, values);
        return values;
    }

    private static void walk(DynamicObject object, String[] names, int index, List<Object> values) {
        String name = names[index];
        boolean last = index == names.length - 1;
        IDataEntityProperty property = object.getDynamicObjectType().getProperty(name);
        if (property instanceof ICollectionProperty && !last) {
            for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                walk(row, names, index + 1, values);
            }
        } else if (property instanceof BasedataProp && last) {
            values.add(object.getReferenceId((BasedataProp) property));
        } else if (property instanceof BasedataProp) {
            DynamicObject reference = object.getDynamicObject(name);
            if (reference != null) {
                walk(reference, names, index + 1, values);
            }
        } else if (last) {
            values.add(object.get(name));
        } else {
            throw new IllegalArgumentException("Cannot go through " + name + " of " + object.getDynamicObjectType().getName());
        }
    }

    /**
     * Equality by meaning: numbers and ids as numbers (a Long matches its String), booleans with
     * "1"/"0", dates by time.
     */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicProperty.toBoolean(a) == DynamicProperty.toBoolean(b);
        }
        if (a instanceof DynamicObject) {
            return same(((DynamicObject) a).getPkValue(), b);
        }
        if (b instanceof DynamicObject) {
            return same(a, ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date) {
            try {
                return compare(a, b) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    /**
     * Order by meaning: dates by time, numbers as numbers, otherwise as text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal left = DynamicProperty.toDecimal(a);
            return left.compareTo(DynamicProperty.toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
