package kd.bos.context;

/**
 * Stand-in for the platform's request context: one per thread, with its tenant and account.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;
    private String accountId;

    public static RequestContext get() {
        return current.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = current.get();
        return context != null ? context : create(true);
    }

    public static RequestContext create(boolean setCurrent) {
        RequestContext context = new RequestContext();
        if (setCurrent) {
            current.set(context);
        }
        return context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
