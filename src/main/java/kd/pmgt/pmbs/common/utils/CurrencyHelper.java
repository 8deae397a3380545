/*
 * Loads an org by id and returns its basecurrency reference.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别工具类
 */
public class CurrencyHelper {

    /**
     * 获取组织的本位币，组织或本位币不存在时返回 null
     */
    public static DynamicObject getCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // An unknown id gives null instead of an exception. Callers must still handle null after
        // this, because the org's basecurrency may itself be empty.
        if (org == null) {
            return null;
        }
        return org.getDynamicObject("basecurrency");
    }
}
