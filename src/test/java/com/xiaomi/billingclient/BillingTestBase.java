/*
 * Before each test, resetLibrary rebuilds the library's singletons in place, empties the
 * float-ball queue, resets BillingPages, drops LocalBroadcastManager's cached instance and starts
 * a plain host Activity. Subclasses then use queryPurchases to get a purchase list synchronously,
 * and idle or idleFor to run main-looper work.
 */
package com.xiaomi.billingclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.floatball.FloatBallManager;
import billingpage.BillingPages;
import cashier.popup.CouponWindowManager;
import cashier.popup.FloatBallController;
import cashier.popup.ImagePopupManager;
import cashier.popup.ToastPopupManager;
import cashier.popup.WebPopupManager;
import connection.ConnectionInfo;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.Purchase;

/**
 * The library keeps its state in process-wide singletons, which outlive a Robolectric test: each
 * test starts from fresh ones, fresh stand-in pages and a host activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    protected ActivityController<Activity> host;
    protected Activity activity;

    @Before
    public void resetLibrary() throws Exception {
        // The objects stay the same and only their fields change, so references held elsewhere see
        // fresh values; every class listed needs a no-argument constructor.
        for (Object singleton : new Object[]{billing.BillingClient.Holder.INSTANCE, ConnectionInfo.INSTANCE,
                FloatBallManager.Holder.instance, FloatBallController.Holder.instance,
                WebPopupManager.InstanceHolder.instance, CouponWindowManager.InstanceHolder.INSTANCE,
                ImagePopupManager.InstanceHolder.instance, ToastPopupManager.InstanceHolder.instance}) {
            Object fresh = singleton.getClass().getDeclaredConstructor().newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                // Final fields keep their old values and static ones are shared by all instances,
                // so both are left as they are.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.set(singleton, field.get(fresh));
                }
            }
        }
        // Emptied here so that popups queued by an earlier test cannot show in this one.
        FloatBallManager.Holder.instance.pendingQueue.clear();
        BillingPages.resetPages();
        // LocalBroadcastManager keeps the first test's application and receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static field null, the next getInstance builds a manager for this test's
        // application.
        broadcasts.set(null, null);
        // setup() takes the host through create, start and resume, so tests get a resumed
        // Activity.
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
    }

    /**
     * Returns the first list the callback delivered once the looper is drained; if the callback
     * has not run by then, get(0) throws IndexOutOfBoundsException and the test fails.
     */
    protected static List<Purchase> queryPurchases(BillingClient client, String type) {
        List<List<Purchase>> result = new ArrayList<>();
        client.queryPurchasesAsync(type, (billingResult, purchases) -> result.add(purchases));
        idle();
        return result.get(0);
    }

    /**
     * Runs every task due now without moving the clock forward; delayed posts need idleFor.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by millis and runs what falls due, e.g. idleFor(500) runs a
     * post delayed 300 ms but not one delayed 800 ms.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
