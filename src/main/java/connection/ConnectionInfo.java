/*
 * Single shared holder whose public fields other code writes and reads directly through INSTANCE.
 * BillingTestBase resets it between tests by copying fields from a new instance.
 */
package connection;

/**
 * The current connection, shared process-wide: how billing runs, for which app, through which
 * store package, and the experiment the float-view config assigned.
 */
public final class ConnectionInfo {

    /**
     * final, so the object can't be replaced, and resets have to rewrite its fields in place.
     */
    public static final ConnectionInfo INSTANCE = new ConnectionInfo();

    /**
     * "native" once the store's service is bound, "h5" after the web fallback, "" in between.
     */
    public String mode;
    /**
     * The developer app's package name.
     */
    public String packageName;
    /**
     * The store package that was bound; BillingHelper.buildAppIntent targets it.
     */
    public String servicePackage;
    public String testId;
    public String testGroups;
}
