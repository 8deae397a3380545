// Stand-in for the host platform's API: code rules kept as bos_coderule records.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Code rule service. A rule is a {@code bos_coderule} record ({@code bizobject}, {@code prefix},
 * {@code serial} = last number used); a number is the prefix followed by the next serial.
 */
public class CodeRuleServiceHelper {

    private static final String CODE_RULE = "bos_coderule";

    private CodeRuleServiceHelper() {
    }

    /**
     * The rule of the entity, or {@code null} when no record names it. The bill and org are not used.
     */
    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject bill, String orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load(CODE_RULE, "id,bizobject",
                new QFilter[]{new QFilter("bizobject", "=", entityName)});
        if (rules.length == 0) {
            return null;
        }
        return new CodeRuleInfo(((Number) rules[0].getPkValue()).longValue(), entityName);
    }

    /**
     * The next number of the rule: prefix + (serial + 1). The new serial is saved back.
     */
    public static synchronized String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject bill) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRuleInfo.getId(), CODE_RULE);
        if (rule == null) {
            throw new IllegalArgumentException("code rule record not found: " + codeRuleInfo.getId());
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return rule.getString("prefix") + serial;
    }
}
