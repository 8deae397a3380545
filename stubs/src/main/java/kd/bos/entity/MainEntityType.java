// Stand-in for the host platform's API: the type of a main entity (a bill or base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String tableName) {
        super(name, tableName);
    }
}
