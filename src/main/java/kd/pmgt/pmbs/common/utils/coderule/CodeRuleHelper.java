/*
 * Generates a bill number in two steps: it fetches the code rule for the entity, bill and org,
 * then asks the code rule service for a number under that rule.
 */
package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具类
 */
public class CodeRuleHelper {

    /**
     * 按编码规则生成单据编号，未配置编码规则时返回 null
     */
    public static String getBillNo(String entityName, DynamicObject bill, String orgId) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityName, bill, orgId);
        // When no rule is found, no number is requested.
        if (codeRule == null) {
            return null;
        }
        return CodeRuleServiceHelper.getNumber(codeRule, bill);
    }
}
