/*
 * Adds up completeamt over the pmct_outcontract records that belong to one project and have the
 * outgoing pay direction, loading only that field.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * 合同工具类
 */
public class ContractHelper {

    /**
     * 获取项目的已完成投资额：项目下支出类合同的完成金额合计
     */
    public static BigDecimal getFinishInvestmentAmt(long projectId) {
        QFilter qFilter = new QFilter("project", "=", projectId);
        // A contract of any other direction is left out of the sum.
        qFilter.and("paydirection", "=", PayDirectionEnum.OUT.getValue());
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", "completeamt", new QFilter[]{qFilter});
        // The sum starts at zero, so a project with no matching contracts returns 0 rather than
        // null.
        BigDecimal finishInvestmentAmt = BigDecimal.ZERO;
        for (DynamicObject contract : contracts) {
            finishInvestmentAmt = finishInvestmentAmt.add(contract.getBigDecimal("completeamt"));
        }
        return finishInvestmentAmt;
    }
}
