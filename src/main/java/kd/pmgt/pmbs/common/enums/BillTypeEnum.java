/*
 * Two bill type codes, new and adjust, each returned by getValue as its stored string.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型（新增/调整）
 */
public enum BillTypeEnum {

    NEW("new"),
    ADJUST("adjust");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
