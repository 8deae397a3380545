/*
 * Walks a proposal's pmsgentry rows and totals two amounts over the passed rows only, then sets
 * both totals on the proposal object and leaves saving to the caller.
 */
package kd.pmgt.pmim.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目建议书工具类
 */
public class ProjectProposalHelper {

    /**
     * 汇总项目建议书分录中预算申请结果为通过的年度预算批复金额、年度财政批复金额，写入单据头（不保存）
     */
    public static void updateSumAppAmt(DynamicObject projectProposal) {
        BigDecimal sumYearBugAppAmt = BigDecimal.ZERO;
        BigDecimal sumYearFiAppAmt = BigDecimal.ZERO;
        for (DynamicObject entry : projectProposal.getDynamicObjectCollection("pmsgentry")) {
            // The match is exact and case-sensitive: only "PASS" counts, and a null result is
            // skipped.
            if ("PASS".equals(entry.getString("budgetapplyresult"))) {
                // Each passed row must hold both amounts, because adding a null throws.
                sumYearBugAppAmt = sumYearBugAppAmt.add(entry.getBigDecimal("yearbugappamt"));
                sumYearFiAppAmt = sumYearFiAppAmt.add(entry.getBigDecimal("yearfiappamt"));
            }
        }
        // With no passed rows, both totals are set to zero, overwriting any earlier values.
        projectProposal.set("sumyearbugappamt", sumYearBugAppAmt);
        projectProposal.set("sumyearfiappamt", sumYearFiAppAmt);
    }
}
