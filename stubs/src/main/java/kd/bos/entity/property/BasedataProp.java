// Stand-in for the host platform's API: a reference to a record of another entity. Its value is
// the referenced object, or its id until the object is first read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, "basedata", alias);
        this.baseEntityId = baseEntityId;
    }

    /**
     * The name of the referenced entity for the object holding this field.
     */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    /**
     * A DynamicObject is kept; an id (Long, int, numeric String) is kept as a Long; 0 or blank is none.
     */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toDecimal(value).longValue();
        return id == 0 ? null : Long.valueOf(id);
    }
}
