/*
 * Serialises a permission-check parameter to JSON with fastjson and stores it in a shared
 * distributed cache region, keyed by the parameter's file url.
 */
package kd.pmgt.pmbs.common.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;

/**
 * 权限校验工具类
 */
public class CheckPermissionHelper {

    /**
     * Name of the cache region that holds every entry.
     */
    private static final String PERM_CHECK_CACHE = "pmbs_permcheck";

    /**
     * 按文件地址保存下载时的权限校验参数
     */
    public static void setFileUrlPermCheckParam(PermCheckParam permCheckParam) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PERM_CHECK_CACHE)
                .put(permCheckParam.getUrl(), JSON.toJSONString(permCheckParam));
    }
}
