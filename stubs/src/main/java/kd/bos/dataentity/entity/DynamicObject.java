// Stand-in for the host platform's API: a data entity built from its type, with values by field
// name, kept in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean fromStore;

    /**
     * A new object: text "", combos their default, numbers 0, booleans false, dates and
     * references null, entries empty.
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), property instanceof ICollectionProperty
                    ? new DynamicObjectCollection(((ICollectionProperty) property).getItemType())
                    : ((DynamicProperty) property).getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Whether the object was read from or written to the store.
     */
    public boolean isFromStore() {
        return fromStore;
    }

    public void setFromStore(boolean fromStore) {
        this.fromStore = fromStore;
    }

    /**
     * The value of a field; a reference is read from the store on first use and then kept.
     * {@code X_id} gives the id of reference X (0 when none).
     */
    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            return getReferenceId(referenceOfId(name));
        }
        if (property instanceof BasedataProp) {
            Object value = values.get(name);
            if (value instanceof Long) {
                String target = ((BasedataProp) property).getBaseEntityId(this);
                DynamicObject reference = target == null || target.isEmpty() ? null
                        : BusinessDataServiceHelper.loadSingle(value, target);
                if (reference != null) {
                    values.put(name, reference);
                }
                return reference;
            }
        }
        return values.get(name);
    }

    /**
     * Sets a field, converting the value to its kind; rows set into an entry replace its rows.
     */
    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            BasedataProp reference = referenceOfId(name);
            values.put(reference.getName(), reference.convert(value));
        } else if (property instanceof ICollectionProperty) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
        } else {
            values.put(name, ((DynamicProperty) property).convert(value));
        }
    }

    /**
     * The id of a reference field without reading the referenced object: 0 when none.
     */
    public long getReferenceId(BasedataProp reference) {
        Object value = values.get(reference.getName());
        return value == null ? 0L : value instanceof Long ? (Long) value : (Long) ((DynamicObject) value).getPkValue();
    }

    private BasedataProp referenceOfId(String name) {
        IDataEntityProperty reference = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (!(reference instanceof BasedataProp)) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return (BasedataProp) reference;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toDecimal(value);
    }

    /**
     * Numbers and numeric text as a long; blank text and null are 0; a reference gives its id.
     */
    public long getLong(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue()
                : DynamicProperty.toDecimal(value).longValue();
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
