// Stand-in for the platform's RequestContext: the one user of this process (id 1 unless set).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
