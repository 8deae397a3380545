// Stand-in for the host platform's API: a code rule found for an entity.
package kd.bos.coderule.api;

/**
 * A code rule: the id of its {@code bos_coderule} record and the entity it numbers.
 */
public class CodeRuleInfo {

    private final long id;
    private final String bizObject;

    /**
     * Creates the rule of the given {@code bos_coderule} record.
     */
    public CodeRuleInfo(long id, String bizObject) {
        this.id = id;
        this.bizObject = bizObject;
    }

    /**
     * The id of the rule's {@code bos_coderule} record.
     */
    public long getId() {
        return id;
    }

    /**
     * The entity name the rule numbers.
     */
    public String getBizObject() {
        return bizObject;
    }
}
