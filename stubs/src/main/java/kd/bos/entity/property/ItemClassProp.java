// Stand-in for the host platform's API: a reference whose target entity name is held in a sibling
// text field of the same object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String alias, String typePropName) {
        super(name, alias, null);
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner.getString(typePropName);
    }
}
