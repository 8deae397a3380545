// Stand-in for the host platform's API: the user service.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * User service: the current user comes from the request context.
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /**
     * The current user's id, as set on {@link RequestContext}.
     */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
