// Stand-in for the host platform's API: the type of a data entity or of an entry row, read from
// the entity's JSON metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String tableName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    /**
     * The table whose rows hold objects of this type.
     */
    public String getTableName() {
        return tableName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property of that name, or null when there is none.
     */
    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
