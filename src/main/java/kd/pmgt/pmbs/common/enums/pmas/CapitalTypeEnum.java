/*
 * One capital type coded "ownfunds"; the amount test counts only this type as own funds.
 */
package kd.pmgt.pmbs.common.enums.pmas;

/**
 * 资金类型
 */
public enum CapitalTypeEnum {

    OWN_FUNDS("ownfunds");

    private final String value;

    CapitalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
