/*
 * The two declaration kinds, ordinary and special, with the string codes that getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 申报单据类型
 */
public enum DocuimentTypeEnum {

    DECLARE("declare"),
    SPEDECLARE("spedeclare");

    private final String value;

    DocuimentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
