/*
 * One contract direction, OUT, coded "out", which ContractHelper compares against paydirection.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向
 */
public enum PayDirectionEnum {

    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
