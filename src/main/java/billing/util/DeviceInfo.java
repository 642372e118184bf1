/*
 * Static device queries for the billing module: system language, network class, system properties,
 * display rotation and orientation, real screen size, navigation bar height, dp conversion,
 * fullscreen and night mode checks. getDeviceUuid keeps one identifier per install by checking the
 * static deviceId cache, then the preference store through PrefsHelper, and only then generating
 * and saving a random UUID. Most methods read platform services directly and hold no state besides
 * deviceId and hasNotch.
 */
package billing.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and screen related helpers.
 */
public final class DeviceInfo {
    /**
     * Process-wide cache for getDeviceUuid; null or empty means it still has to be loaded.
     */
    public static String deviceId;

    /**
     * Current system language code.
     */
    public static String getSystemLanguage() {
        // From N on, the first entry of the system locale list is used; earlier versions fall back
        // to the JVM default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }
    /**
     * Return "WIFI"/"2G"/"3G"/"4G"/"5G", the subtype name for other mobile networks,
     * or "error" if disconnected or on another connection type.
     */
    public static String getNetworkType(Context ctx) {
        String netName = "error";

        // getActiveNetworkInfo returns null when no network is active, which leaves the result as
        // "error".
        NetworkInfo info = ((ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netName = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Subtypes are grouped into generations by explicit case lists, so
                // NETWORK_TYPE_HSPAP gives "3G" and NETWORK_TYPE_GPRS gives "2G".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        netName = "5G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netName = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netName = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netName = "2G";
                        break;
                    default:
                        // Unlisted subtypes fall back to the reported name: three 3G names are
                        // matched ignoring case, and any other name is returned unchanged.
                        String subtypeName = info.getSubtypeName();
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                || subtypeName.equalsIgnoreCase("WCDMA")
                                || subtypeName.equalsIgnoreCase("CDMA2000")) {
                            netName = "3G";
                        } else {
                            netName = subtypeName;
                        }
                        break;
                }
            }
        }

        return netName;
    }
    @SuppressLint("PrivateApi")
    public static String getSystemProperty(String propName) {
        String line = "";
        try {
            // SystemProperties is a hidden platform class, so its static get(key, default) is
            // reached by reflection; a missing property returns the "" default, and any reflection
            // failure leaves line as "".
            Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertyClazz.getMethod("get", String.class, String.class);
            line = (String) getMethod.invoke(systemPropertyClazz, propName, "");
        } catch (Exception ex) {
            //ignore
        }
        return line;
    }

    /**
     * 判断屏幕是否旋转了90度或270度
     */
    public static boolean isRotatedSideways(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Only 90 and 270 degrees count as sideways; ROTATION_0 and ROTATION_180 both return
        // false.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return degrees == 90 || degrees == 270;
    }

    /**
     * 判断是否横屏
     */
    public static boolean isLandscape(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Reads the activity's resource configuration, so the result follows configured
        // orientation rather than the display rotation that isRotatedSideways checks; a null
        // activity returns false.
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // -1 signals that no window manager was available; getRealSize includes system
        // decorations, so the width can exceed the app window's width.
        if (wm == null) {
            return -1;
        }
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point.x;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Same approach as getScreenWidth, returning the y extent of the real display size, or -1
        // without a window manager.
        if (wm == null) {
            return -1;
        }
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point.y;
    }

    public static int getNavigationBarHeight() {
        int result = 0;
        Resources resources = Resources.getSystem();
        // Looks up the platform dimen by name; an id of 0 means no such resource and the method
        // returns 0, while a found value is the configured height whether or not a bar is shown.
        int resourceId = resources.getIdentifier(
                "navigation_bar_height",
                "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 密度换算, dp转换成px
     *
     * @param dp dimension
     * @return px
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds positive results to nearest: at density 2.75, 10 dp
        // is 27.5 + 0.5, giving 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static String getDeviceUuid(Context context) {
        // With a null context, PrefsHelper.getPref returns "" and putPref does nothing, so a fresh
        // UUID then lives only in the static field for this process.
        if (!BillingHelper.anyBlank(deviceId)) {
            return deviceId;
        }
        deviceId = PrefsHelper.getPref(context, "uuid");
        if (BillingHelper.anyBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PrefsHelper.putPref(context, "uuid", deviceId);
        }
        return deviceId;
    }

    /**
     * Shared Boolean that starts null; no method in this class reads or writes it.
     */
    public static Boolean hasNotch = null;

    /**
     * Whether the activity window is not fullscreen.
     */
    public static boolean isNotFullscreen(@NonNull Activity activity) {
        // True when the FLAG_FULLSCREEN bit is clear in the window attributes; system UI
        // visibility flags such as those set by setTransparentStatusBar are not considered.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    public static boolean isDarkMode(Context context) {
        // Masks the night bits out of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not dark.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
