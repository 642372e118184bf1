/*
 * Registers a package, three activity intent filters and a bound billing binder in Robolectric's
 * package manager; no store app code runs.
 */
package store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the store app, which can't be had here: installs its package, its billing service
 * (StoreBillingService) for the exact intent the library binds, and its payment and subscription
 * screens. The payment screen answers unpaid unless the test's own call sets userPays.
 */
public final class StoreApp {

    public static final String PACKAGE = "com.xiaomi.mipicks";
    public static final String BIND_ACTION = "com.xiaomi.global.payment.BIND_SERVICE";
    static final String[] SCREEN_ACTIONS = {"com.xiaomi.global.payment.PAYMENT",
            "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST", "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL"};

    static StoreApp current;

    public final StoreBillingService service = new StoreBillingService();
    /** Whether the user pays on the next payment screen. Only a test sets it. */
    public boolean userPays;

    public static StoreApp install(Application application) {
        current = new StoreApp();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        for (String action : SCREEN_ACTIONS) {
            ComponentName screen = new ComponentName(PACKAGE, action);
            packageManager.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(screen, filter);
        }
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, StoreBillingService.class.getName()), current.service);
        return current;
    }

    /**
     * The payment screen that the given activity started for a result: it runs, and its answer goes
     * back to that activity.
     */
    public void answerPayment(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The payment screen is created and run to completion inside the test, and its result is
        // handed back at once rather than when a real screen would finish.
        Activity screen = Robolectric.buildActivity(StorePaymentActivity.class, new Intent(started.intent)).setup().get();
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }
}
