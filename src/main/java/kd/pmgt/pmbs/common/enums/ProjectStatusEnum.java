/*
 * Pairs each of two project statuses with an id string and a code string. getId and getValue
 * return these unchanged, and nothing here converts between the two forms.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态（预置项目状态的 id 与编码）
 */
public enum ProjectStatusEnum {

    SUSPEND("1006", "suspend"),
    BUSSINESS_CLOSE("1008", "close");

    private final String id;

    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }
}
