// Stand-in for the host platform's API: base class of data entities, kept in memory.
package kd.bos.dataentity.entity;

/**
 * Base of every data entity; gives the primary key.
 */
public abstract class DataEntityBase {

    /**
     * The primary key, a Long (0 until saved or set).
     */
    public abstract Object getPkValue();
}
