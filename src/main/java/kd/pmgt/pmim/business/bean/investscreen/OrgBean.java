/*
 * Holds an org's id, kept as a string, and its name, through plain getters and setters.
 */
package kd.pmgt.pmim.business.bean.investscreen;

/**
 * 投资大屏-组织
 */
public class OrgBean {

    private String id;// 组织id

    private String name;// 组织名称

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
