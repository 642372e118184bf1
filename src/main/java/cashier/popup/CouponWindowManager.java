/*
 * Shows one coupon web page at a time as a dimmed, centered window over an activity, through a
 * process-wide singleton. showCouponDelayed waits the coupon's delayMillis on the main thread and
 * then calls showCoupon. showCoupon closes any coupon still shown, keeps the activity's
 * WindowManager and the caller's callback in fields, and adds a new CouponView. dismiss can be
 * reached from the back key, the auto-dismiss timer or a new coupon; it removes the view, clears
 * the window manager and runs the stored callback.
 */
package cashier.popup;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.floatball.FloatConfig;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;

import com.xiaomi.billingclient.R;

import java.lang.ref.WeakReference;

public final class CouponWindowManager {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Application appContext;
    public WindowManager windowManager;
    public WeakReference<Activity> activityRef;
    @Nullable
    public PopupCallback dismissCallback;
    public FloatConfig.PopupItem couponData;

    @Nullable
    public CouponView couponView;

    // 通过静态内部累单例模式获取插件实例
    public static final class InstanceHolder {
        public static final CouponWindowManager INSTANCE = new CouponWindowManager();
    }

    public void showCouponDelayed(@NonNull WeakReference<Activity> activityRef, @NonNull FloatConfig.PopupItem couponData, @NonNull PopupCallback dismissCallback) {
        // Posted without a token, so the removeCallbacksAndMessages(this) in dismiss leaves a
        // pending show in place.
        handler.postDelayed(() -> showCoupon(activityRef, couponData, dismissCallback), couponData.delayMillis);
    }

    private void showCoupon(WeakReference<Activity> activityRef, FloatConfig.PopupItem couponData, PopupCallback dismissCallback) {
        // Closing the old coupon runs its stored callback. The new callback is stored only after
        // that, so each callback answers for its own coupon.
        if (couponView != null) {
            dismiss();
        }

        this.dismissCallback = dismissCallback;
        this.activityRef = activityRef;
        final Activity activity = activityRef.get();
        // A gone activity ends the call here with no window added.
        if (BillingHelper.isActivityGone(activity)) {
            return;
        }
        this.appContext = (Application) activity.getApplicationContext();
        this.windowManager = activity.getWindowManager();
        this.couponData = couponData;

        // Built with the application context; only the window manager comes from the activity.
        this.couponView = new CouponView(appContext);
        couponView.webView.loadUrl(this.couponData.url);

        final WindowManager windowManager = this.windowManager;
        final CouponView couponView = this.couponView;

        // 初始化 window layout params
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;

        params.windowAnimations = R.style.Iap_Float_Center;

        Activity act = this.activityRef.get();
        // For a fullscreen activity the window may lay out under the system bars, and from Android
        // 11 it ignores their insets.
        if (act != null && !DeviceInfo.isNotFullscreen(act)) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        windowManager.addView(couponView, params);
        // unit: ms
        if (this.couponData.autoDismissDelay > 0) {
            // The auto-dismiss is scheduled only for a positive autoDismissDelay. Zero or less
            // schedules nothing.
            handler.postAtTime(this::dismiss, this, SystemClock.uptimeMillis() + this.couponData.autoDismissDelay);
        }
    }

    // 弹窗框消失回调
    public void dismiss() {
        // The coupon's pending auto-dismiss is dropped, so it cannot close a later coupon.
        handler.removeCallbacksAndMessages(this);
        // The attachment check avoids removing a view the window manager no longer holds. The
        // field is cleared either way, so a later show starts fresh.
        if (couponView != null) {
            if (couponView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(couponView);
            }
            couponView = null;
        }
        windowManager = null;

        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }

    }
}
