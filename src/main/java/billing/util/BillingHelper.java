/*
 * Static helpers shared by the billing code: argument checks, an activity-resolution check, window
 * and lifecycle checks for activities, building the intent aimed at the host package that
 * ConnectionInfo reports, and delivering payment outcomes. sendPaymentResult is how a result
 * leaves the payment flow: it packs a response code, a readable message and purchase strings into
 * one local broadcast for receivers in this process. buildAppIntent falls back to a fixed default
 * package when ConnectionInfo holds none.
 */
package billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import connection.ConnectionInfo;

import java.util.List;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Common utilities for billing module.
 */
public final class BillingHelper {

    /**
     * Returns true at the first null or empty argument, so anyBlank("a", "") is true; a call with
     * no arguments returns false.
     */
    public static boolean anyBlank(String... values) {
        for (String s : values) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same early-exit scan as anyBlank, but only null counts; an empty string is treated as
     * present.
     */
    public static boolean anyNull(Object... values) {
        for (Object o : values) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        List<ResolveInfo> resolveInfo;
        // The assignment inside the condition queries activities matching with the default
        // category; a null context or a null list gives false, and an empty list gives false
        // below.
        if (context == null || (resolveInfo = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) == null) {
            return false;
        }
        return resolveInfo.size() > 0;
    }

    /**
     * Configure window as transparent status bar.
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status bar icons are available from M on
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        // Without this flag the window does not draw the status bar background, so the transparent
        // color set next would have no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Whether activity is null, finishing or destroyed.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static Intent buildAppIntent(String action, String discoveryAction) {
        // The host package is read from the shared ConnectionInfo singleton; a null or empty value
        // falls back to the default package so an intent can still be built.
        String hostPackage = ConnectionInfo.INSTANCE.servicePackage;
        if (BillingHelper.anyBlank(hostPackage)){
            hostPackage = "com.xiaomi.mipicks";
        }

        Intent intent = new Intent();

        // Only the two known packages get an action, a flag extra and an explicit package; any
        // other host yields a bare Intent with no action or package.
        if (TextUtils.equals(hostPackage, "com.xiaomi.mipicks")) {
            Log.d("a", "start getApps");
            intent.setAction(action);
            intent.putExtra("flag", "getApps");
            intent.setPackage("com.xiaomi.mipicks");
        } else if(TextUtils.equals(hostPackage, "com.xiaomi.discover")) {
            Log.d("a", "start discover");
            intent.setAction(discoveryAction);
            intent.putExtra("flag", "discover");
            intent.setPackage("com.xiaomi.discover");
        }

        return intent;
    }

    /**
     * Send payment results to listening components.
     *
     * @param context context used to get the LocalBroadcastManager
     * @param code result code. 0 success, 1 cancel, otherwise result unknown
     * @param purchases serialized purchase data, may be empty
     */
    public static void sendPaymentResult(Context context, int code, String... purchases) {
        String message;
        // The message is chosen by code: USER_CANCELED and OK get fixed text, and every other
        // code, for example PAYMENT_UNKNOWN, gets the query-later text.
        if (code == BillingResponseCode.USER_CANCELED) {
            message = "User pressed back or canceled a dialog";
        } else if (code == BillingResponseCode.OK) {
            message = "Payment success";
        } else {
            message = "Payment result unknown,please query later";
        }

        Intent intent = new Intent("com.xiaomi.launch.billing.local.broad.action");
        intent.putExtra("code", code);
        intent.putExtra("message", message);
        // Purchases travel as a String array; when no varargs are passed it is a zero-length
        // array, not null.
        intent.putExtra("purchases", purchases);

        Log.d("a", "sendBroadcast = ");

        // LocalBroadcastManager delivers only to receivers registered with it in this process, not
        // to other apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
