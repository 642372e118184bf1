/*
 * Shows an image toast near the top of a host activity as a small application window, optionally
 * after a delay and with an auto-dismiss, and sends exposure, click and end events through
 * BillingClient. showDelayed posts showNow to the main looper. showNow closes any current toast,
 * builds a ToastView from toastImageUrl, wires its clicks and adds it through the activity's
 * WindowManager. dismiss removes the view, calls the callback and reports the shown time. The
 * state lives in the one InstanceHolder instance, which ToastView's back-key handling also
 * dismisses.
 */
package cashier.popup;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.floatball.FloatBallManager;
import app.floatball.FloatConfig;
import billing.BillingClient;
import billing.util.BillingHelper;
import com.xiaomi.billingclient.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToastPopupManager {

    /**
     * The auto-dismiss is posted here with this manager as its token, so dismiss removes that
     * message and no other.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FloatConfig.PopupItem popupData;
    public Application application;
    public WindowManager windowManager;
    @Nullable
    public ToastView toastView;
    public PopupCallback callback;
    /**
     * Wall-clock exposure time, or 0 when no toast is open.
     */
    public long showTimeMillis;

    /**
     * popupData must be non-null, since its delayMillis is read at once. The delay is in
     * milliseconds.
     */
    public final void showDelayed(@NonNull WeakReference<Activity> weakHostActivity,
                                  FloatConfig.PopupItem popupData,
                                  @NonNull PopupCallback callback) {
        mainHandler.postDelayed(() -> showNow(weakHostActivity, popupData, callback), popupData.delayMillis);
    }

    /**
     * A second call with nothing attached still calls onDismiss. The end event is reported once per
     * show, as showTimeMillis is then cleared. The toast's pending auto-dismiss is dropped, so it
     * cannot close a later toast.
     */
    public final void dismiss() {
        mainHandler.removeCallbacksAndMessages(this);
        if (toastView != null) {
            if (toastView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(toastView);
            }
            toastView = null;
        }
        windowManager = null;
        if (callback != null) {
            callback.onDismiss();
        }

        // <埋点>
        if (showTimeMillis > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_page_end");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "toast");
                jsonObject.put("cashier_card_id", popupData.id);
                jsonObject.put("duration", System.currentTimeMillis() - showTimeMillis);
                BillingClient.Holder.INSTANCE.sendRequest("cashier_page_end", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showTimeMillis = 0;
        }
        // </埋点>
    }

    public final void showNow(@NonNull WeakReference<Activity> weakHostActivity,
                                   FloatConfig.PopupItem popupData,
                                   @NonNull PopupCallback callback) {
        // Closing the old toast first fires its callback and end event before the new callback
        // replaces it.
        if (toastView != null) {
            dismiss();
        }
        // The callback is stored before the activity check, so it still gets onDismiss from a
        // later dismiss even if this show stops early.
        this.callback = callback;
        Activity hostActivity = weakHostActivity.get();
        // 判空
        if (BillingHelper.isActivityGone(hostActivity)) return;
        // The view uses the application context, while the window manager is the activity's, so
        // the toast is added over that activity's window.
        application = (Application) hostActivity.getApplicationContext();
        windowManager = hostActivity.getWindowManager();
        this.popupData = popupData;

        // 构建弹窗视图
        toastView = new ToastView(application);
        // A single URL serves both orientations, and it is passed to ToastView without an
        // emptiness check.
        toastView.setImageUrl(this.popupData.toastImageUrl);
        toastView.setOnImageClickListener(this::onImageClicked);
        toastView.setOnCloseClickListener(this::onCloseClicked);

        // 定时关闭
        if (this.popupData.autoDismissDelay > 0) {
            // Example: an autoDismissDelay of 3000 dismisses the toast 3 s of uptime from now. A
            // value of 0 or less leaves it until a click or another dismiss.
            mainHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, this, SystemClock.uptimeMillis() + this.popupData.autoDismissDelay);
        }

        // 显示弹窗
        windowManager.addView(toastView, createLayoutParams());

        // <埋点>
        {
            // Exposure is sent only after addView has returned. showTimeMillis is set afterwards
            // so that dismiss can report the end.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_page_exposure");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "toast");
                jsonObject.put("cashier_card_id", this.popupData.id);
                BillingClient.Holder.INSTANCE.sendRequest("cashier_page_exposure", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>

        showTimeMillis = System.currentTimeMillis();
    }

    private void onImageClicked(View view) {
        // Dismissing first removes the toast before the next view opens. popupData stays readable
        // because dismiss keeps it.
        dismiss();
        // 1 opens the web panel at targetUrl, and 2 opens targetUrl as a page through
        // FloatBallManager. Other values just close the toast.
        switch (popupData.actionType) {
            case 1:
                // 展示会话框
                WebPopupManager.InstanceHolder.instance.show(popupData.targetUrl);
                break;
            case 2:
                // 新开页面
                FloatBallManager.Holder.instance.openWebPage(popupData.targetUrl);
                break;
        }

        // <埋点>
        {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_item_click");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "toast");
                jsonObject.put("cashier_card_id", popupData.id);
                // item_type toast marks a tap on the toast body, as opposed to close_button for
                // the close control.
                jsonObject.put("item_type", "toast");
                BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>
    }

    // 点击关闭
    private void onCloseClicked(View view) {
        dismiss();

        // <埋点>
        {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_item_click");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "toast");
                jsonObject.put("cashier_card_id", popupData.id);
                jsonObject.put("item_type", "close_button");
                BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With TOP gravity, this pushes the toast down from the top edge by the d30 dimension, in
        // pixels.
        params.y = application.getResources().getDimensionPixelSize(R.dimen.d30);
        params.format = PixelFormat.TRANSPARENT;
        params.windowAnimations = R.style.Iap_Float_Toast;
        // FLAG_NOT_FOCUSABLE also makes the window not touch-modal, so taps outside the wrapped
        // toast reach the activity. No dim is set.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 顶部弹出
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    public static final class InstanceHolder {
        /**
         * Created eagerly and shared, including by ToastView's back-key handling.
         */
        public static final ToastPopupManager instance = new ToastPopupManager();
    }
}
