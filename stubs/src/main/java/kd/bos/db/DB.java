// Stand-in for the host platform's API: raw SQL against the in-memory store. A small interpreter
// of the two statement shapes the code gives, addressing rows and fields through the metadata's
// table names and column aliases:
//   update <table> set <col> = <?|literal>, ... where <col> = ?
//   select <col>, ... from <table> where <col> = ?
package kd.bos.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.datamanager.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * The route argument of execute and query is never read, and every statement goes to the one
 * in-memory store, whereas the platform's DB runs the statement on the database the route names;
 * any statement of another shape throws IllegalArgumentException where a real database would
 * accept it.
 */
public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SELECT = Pattern.compile(
            "\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*(\\w+)\\s*=\\s*('[^']*'|\\?|[-\\w.]+)\\s*(,|$)");

    /**
     * Runs an update; returns the number of rows changed.
     */
    public static int execute(DBRoute route, String sql, Object... params) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported statement: " + sql);
        }
        DynamicObjectType type = typeOfTable(matcher.group(1));
        List<DynamicProperty> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        int param = 0;
        Matcher assignment = ASSIGNMENT.matcher(matcher.group(2));
        while (assignment.find()) {
            columns.add(column(type, assignment.group(1)));
            String value = assignment.group(2);
            values.add("?".equals(value) ? params[param++] : value.startsWith("'") ? value.substring(1, value.length() - 1) : value);
        }
        int count = 0;
        for (Map<String, Object> row : matchingRows(type, matcher.group(3), params[param])) {
            for (int i = 0; i < columns.size(); i++) {
                row.put(columns.get(i).getName(), columns.get(i).convert(values.get(i)));
            }
            count++;
        }
        return count;
    }

    /**
     * Runs a select and hands its rows to the handler as a {@link java.sql.ResultSet}.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher matcher = SELECT.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported statement: " + sql);
        }
        DynamicObjectType type = typeOfTable(matcher.group(2));
        String[] names = matcher.group(1).split(",");
        try {
            CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
            RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
            metaData.setColumnCount(names.length);
            for (int i = 0; i < names.length; i++) {
                names[i] = names[i].trim();
                metaData.setColumnName(i + 1, names[i]);
                metaData.setColumnLabel(i + 1, names[i]);
                metaData.setColumnType(i + 1, sqlType(column(type, names[i])));
            }
            rs.setMetaData(metaData);
            for (Map<String, Object> row : matchingRows(type, matcher.group(3), params[0])) {
                rs.moveToInsertRow();
                for (int i = 0; i < names.length; i++) {
                    rs.updateObject(i + 1, row.get(column(type, names[i]).getName()));
                }
                rs.insertRow();
                rs.moveToCurrentRow();
            }
            rs.beforeFirst();
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
    }

    /**
     * A new id for a row of the table, drawn from the store's generator.
     */
    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    private static DynamicObjectType typeOfTable(String table) {
        DynamicObjectType type = MemoryStore.typeOfTable(table);
        if (type == null) {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        return type;
    }

    private static DynamicProperty column(DynamicObjectType type, String column) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicProperty && column.equalsIgnoreCase(((DynamicProperty) property).getAlias())) {
                return (DynamicProperty) property;
            }
        }
        throw new IllegalArgumentException("Unknown column " + column + " of " + type.getTableName());
    }

    private static List<Map<String, Object>> matchingRows(DynamicObjectType type, String column, Object value) {
        String field = column(type, column).getName();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : MemoryStore.rows(type.getTableName()).values()) {
            if (QFilter.compare(row.get(field), value) == 0) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int sqlType(DynamicProperty property) {
        switch (property.getKind()) {
            case "decimal":
            case "amount":
                return Types.DECIMAL;
            case "boolean":
                return Types.BOOLEAN;
            case "integer":
                return Types.INTEGER;
            case "date":
                return Types.TIMESTAMP;
            case "text":
            case "combo":
                return Types.VARCHAR;
            default:
                return Types.BIGINT;
        }
    }
}
