/*
 * Holds a project kind's id, kept as a string, and its name, through plain accessors.
 */
package kd.pmgt.pmim.business.bean.investscreen;

/**
 * 投资大屏-项目分类
 */
public class ProKindBean {

    private String id;// 项目分类id

    private String name;// 项目分类名称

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
