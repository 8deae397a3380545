// Stand-in for the host platform's API: the request context (current org and user).
package kd.bos.context;

/**
 * The context of the current request: one shared instance whose org and user ids the caller sets.
 */
public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile long orgId;
    private volatile long currUserId;

    /**
     * The shared context.
     */
    public static RequestContext get() {
        return INSTANCE;
    }

    /**
     * The current org id (0 until set).
     */
    public long getOrgId() {
        return orgId;
    }

    /**
     * Sets the current org id.
     */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * The current user id (0 until set).
     */
    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * Sets the current user id.
     */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
