/*
 * A plain holder for one point of a monthly investment series, a month label and an amount, read
 * and written through getters and setters.
 */
package kd.pmgt.pmim.business.bean.investscreen;

import java.math.BigDecimal;

/**
 * 投资大屏-月度投资额
 */
public class InvestAmountBean {

    private String month;// 月份（1-12，all 为累计）

    private BigDecimal amount;// 投资额（万元）

    public String getMonth() {
        return this.month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
