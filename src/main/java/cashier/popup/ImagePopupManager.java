/*
 * Shows a full-screen, dimmed image popup as an application window over a host activity,
 * optionally after a delay and with an auto-dismiss, and reports exposure, click and end events
 * through BillingClient. showDelayed posts showNow to the main looper. showNow closes any current
 * popup, picks the landscape or portrait image, wires both clicks and adds the view through the
 * activity's WindowManager. dismiss removes the view, calls the callback and sends the end event.
 * All of this shares the fields of the single InstanceHolder instance.
 */
package cashier.popup;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.floatball.FloatBallManager;
import app.floatball.FloatConfig;
import billing.BillingClient;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;
import com.xiaomi.billingclient.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

// 悬浮球效果：弹窗-图片
public final class ImagePopupManager {

    /**
     * Runs delayed shows and the auto-dismiss on the main thread. The auto-dismiss is posted with
     * this manager as its token, so dismiss can cancel that message alone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Application application;
    /**
     * Held weakly so the popup does not keep the activity alive; createLayoutParams reads it again
     * for the fullscreen check.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Taken from the host activity in showNow and set to null by dismiss.
     */
    public WindowManager windowManager;
    @Nullable
    public ImageFloatView imagePopup;
    public FloatConfig.PopupItem popupData;
    public PopupCallback callback;
    /**
     * Wall-clock time of the exposure event, or 0 when no show is open. dismiss uses it as a flag
     * and as the start of the reported duration.
     */
    public long showTimeMillis;

    // 延时展示弹窗
    public final void showDelayed(@NonNull WeakReference<Activity> weakHostActivity,
                                  @NonNull FloatConfig.PopupItem popupData,
                                  @NonNull PopupCallback callback) {
        // delayMillis is in milliseconds. The activity is held weakly, so a pending post does not
        // keep it alive. If it is gone by the time the post runs, showNow returns without showing
        // anything.
        mainHandler.postDelayed(() -> showNow(callback, weakHostActivity, popupData), popupData.delayMillis);
    }

    // 隐藏弹窗
    public final void dismiss() {
        // A second call with nothing attached still clears windowManager and calls onDismiss
        // again. The end event is reported once per show, as showTimeMillis is then cleared. The
        // popup's pending auto-dismiss is dropped, so it cannot close a later popup.
        mainHandler.removeCallbacksAndMessages(this);
        // Only an attached view is removed. A view that was built but never added, such as one
        // with an empty image URL, is just dropped.
        if (imagePopup != null) {
            if (imagePopup.isAttachedToWindow()) {
                windowManager.removeViewImmediate(imagePopup);
            }
            imagePopup = null;
        }
        windowManager = null;
        // onDismiss goes to the callback from the latest showNow, even when no view was shown.
        if (callback != null) {
            callback.onDismiss();
        }

        // <埋点>
        if (showTimeMillis > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_page_end");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "image");
                jsonObject.put("cashier_card_id", popupData.id);
                // Example: exposure at 10000 ms and dismiss at 13500 ms report a duration of 3500.
                // popupData is still the last shown item here, because dismiss never clears it.
                jsonObject.put("duration", System.currentTimeMillis() - showTimeMillis);
                BillingClient.Holder.INSTANCE.sendRequest("cashier_page_end", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showTimeMillis = 0;
        }
        // </埋点>
    }

    // 立刻展示弹窗
    public final void showNow(@NonNull PopupCallback callback,
                                   @NonNull WeakReference<Activity> weakHostActivity,
                                   @NonNull FloatConfig.PopupItem popupData) {
        // Closing the old popup first fires its callback and end event before the new callback
        // replaces it.
        if (imagePopup != null) {
            dismiss();
        }
        // activityRef and callback are stored before the activity check, so a later dismiss still
        // notifies this callback even if showNow stops early.
        activityRef = weakHostActivity;
        this.callback = callback;

        Activity hostActivity = weakHostActivity.get();
        // Nothing is built or added when BillingHelper.isActivityGone reports that the activity is
        // gone.
        if (BillingHelper.isActivityGone(hostActivity)) return;

        // The view is built on the application context, but the window manager is the activity's,
        // so the popup is added over that activity's window.
        application = (Application) hostActivity.getApplicationContext();
        if (application == null) return;
        windowManager = hostActivity.getWindowManager();
        this.popupData = popupData;

        // 构建弹窗视图
        imagePopup = new ImageFloatView(application);
        // The image follows the current orientation. An empty URL for it ends showNow with the
        // view built but not added, with no timer and no exposure event.
        if (DeviceInfo.isRotatedSideways(application)) {
            if (TextUtils.isEmpty(this.popupData.landscapeImageUrl)) return;
            imagePopup.setImageUrl(this.popupData.landscapeImageUrl);
        } else {
            if (TextUtils.isEmpty(this.popupData.portraitImageUrl)) return;
            imagePopup.setImageUrl(this.popupData.portraitImageUrl);
        }
        // The method references bind the clicks to this manager, so they act on the shared
        // popupData.
        imagePopup.setOnImageClickListener(this::onImageClicked);
        imagePopup.setOnCloseClickListener(this::onCloseClicked);

        // 定时关闭
        if (this.popupData.autoDismissDelay > 0) {
            // Example: an autoDismissDelay of 5000 queues dismiss 5 s of uptime from now. A value
            // of 0 or less keeps the popup until a click or another dismiss.
            mainHandler.postAtTime(() -> dismiss(), this, SystemClock.uptimeMillis() + this.popupData.autoDismissDelay);
        }
        // 显示弹窗
        windowManager.addView(imagePopup, createLayoutParams());

        // <埋点>
        {
            // Exposure is sent only after addView returns. showTimeMillis is set after it, so
            // dismiss reports an end only for a popup that got this far.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_page_exposure");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "image");
                jsonObject.put("cashier_card_id", this.popupData.id);
                BillingClient.Holder.INSTANCE.sendRequest("cashier_page_exposure", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>

        showTimeMillis = System.currentTimeMillis();
    }

    // 点击图片
    private void onImageClicked(View view) {
        // Dismissing first removes the popup before the next view opens. The switch and click
        // event still work because popupData survives dismiss.
        dismiss();
        // actionType 1 opens the web panel at targetUrl, and 2 opens targetUrl as a page through
        // FloatBallManager. Any other value only closes the popup.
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
                jsonObject.put("cashier_page_category", "image");
                jsonObject.put("cashier_card_id", popupData.id);
                jsonObject.put("item_type", "image");
                BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>
    }

    // 点击关闭
    private void onCloseClicked(View view) {
        // The close button only dismisses, then logs a click with item_type close_button.
        dismiss();

        // <埋点>
        {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_item_click");
                jsonObject.put("cashier_page_type", "float_popup");
                jsonObject.put("cashier_page_category", "image");
                jsonObject.put("cashier_card_id", popupData.id);
                jsonObject.put("item_type", "close_button");
                BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // </埋点>
    }

    // 创建弹窗布局参数
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.Iap_Float_Center;

        // If the activity has already been collected, the fullscreen flags are skipped and only
        // the cutout mode applies.
        Activity activity = activityRef.get();
        // 处理刘海屏显示
        if (activity != null && !DeviceInfo.isNotFullscreen(activity)) {
            // When DeviceInfo.isNotFullscreen is false, the window lays out over the whole screen.
            // On Android 11 and later, setFitInsetsTypes(0) keeps system bar insets from shrinking
            // it.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9 and later, the window may extend into a display cutout on the short
            // edges.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // 设置窗口属性
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // FLAG_NOT_FOCUSABLE leaves key input with the window behind. FLAG_DIM_BEHIND with 0.6
        // darkens everything under this full-screen window.
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        return params;
    }

    public static final class InstanceHolder {
        /**
         * Created eagerly, and shared by the float ball code and both click handlers.
         */
        public static final ImagePopupManager instance = new ImagePopupManager();
    }
}
