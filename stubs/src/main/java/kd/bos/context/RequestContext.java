// Stand-in for the platform's request context (kd.bos.context.RequestContext): who the current user is.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Logs a user in, as the platform does for a request; tests call it. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
