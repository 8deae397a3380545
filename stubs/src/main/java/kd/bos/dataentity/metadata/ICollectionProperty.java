// Stand-in for the host platform's API: a property holding rows (entries, multi-references).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {

    /**
     * The type of the rows.
     */
    DynamicObjectType getItemType();
}
