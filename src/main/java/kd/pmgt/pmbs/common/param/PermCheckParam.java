/*
 * Carries the four values a file-download permission check needs. They are set once in the
 * constructor and read through getters, since there are no setters.
 */
package kd.pmgt.pmbs.common.param;

/**
 * 文件下载地址的权限校验参数
 */
public class PermCheckParam {

    /**
     * CheckPermissionHelper uses this as the cache key.
     */
    private String url;

    private String entityId;

    private String appId;

    private String permItemId;

    public PermCheckParam(String url, String entityId, String appId, String permItemId) {
        this.url = url;
        this.entityId = entityId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return this.url;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getPermItemId() {
        return this.permItemId;
    }
}
