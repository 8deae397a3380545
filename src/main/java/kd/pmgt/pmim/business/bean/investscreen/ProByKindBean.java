/*
 * Holds one project kind's name, amount, project count and percentage. Each is set independently,
 * and nothing here keeps the percentage consistent with the amount or count.
 */
package kd.pmgt.pmim.business.bean.investscreen;

import java.math.BigDecimal;

/**
 * 投资大屏-按项目分类统计的项目金额与数量
 */
public class ProByKindBean {

    private String proKindName;// 项目分类名称

    private BigDecimal amount;// 金额（万元）

    /**
     * A primitive int, so an unset count reads as 0, while an unset amount or percentage reads as
     * null.
     */
    private int count;// 项目数量

    private BigDecimal percentage;// 占比（%）

    public String getProKindName() {
        return this.proKindName;
    }

    public void setProKindName(String proKindName) {
        this.proKindName = proKindName;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public BigDecimal getPercentage() {
        return this.percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
