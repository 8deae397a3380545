/*
 * The audit and unaudit operation keys, stored as the strings that getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作标识
 */
public enum OperationEnum {

    AUDIT("audit"),
    UNAUDIT("unaudit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
