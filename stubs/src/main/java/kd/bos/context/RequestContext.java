// Stand-in for the platform's request context (kd.bos.context.RequestContext): the current user, the server address, client address and access token.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * Shared by every thread, unlike the platform's per-thread request context.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private final String accessToken = UUID.randomUUID().toString().replace("-", "");
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** The address clients reach this server at, ending in "/". */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:8080/ierp/";
    }

    /** The address the current client logged in from; empty where the platform does not know it. */
    public String getLoginIP() {
        return "";
    }

    /** The access token of the current session, for calls back into this server's open API. */
    public String getAccessToken() {
        return accessToken;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Logs a user in, as the platform does for a request; tests call it. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
