// Stand-in for the host platform's API: a drop-down field with a default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final String defValue;

    public ComboProp(String name, String alias, String defValue) {
        super(name, "combo", alias);
        this.defValue = defValue == null ? "" : defValue;
    }

    public Object getDefValue() {
        return defValue;
    }

    @Override
    public Object getDefaultValue() {
        return defValue;
    }
}
