/*
 * Shows a web panel as a dimmed full-screen application window over the host activity, hides it
 * again, keeps the float ball in step and reports how long the panel was shown. show reuses a
 * hidden panel when the dark-mode state is unchanged and builds a new one otherwise. It then loads
 * the URL or calls window.onAppear() and adds the view. dismiss removes the view and can destroy
 * the WebView. application, windowManager, activityRef and hostActivity are not assigned in this
 * class, so they must be set before show.
 */
package cashier.popup;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import app.floatball.FloatBallManager;
import billing.BillingClient;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

// 悬浮球效果：弹窗-会话框
public final class WebPopupManager {

    public Application application;
    public WeakReference<Activity> activityRef;
    public WindowManager windowManager;
    @Nullable
    public WebPanelView webPanel;
    /**
     * Last URL loaded into the panel. show falls back to it when given a blank URL, and uses it to
     * tell a new page from a reappearance.
     */
    public String currentUrl;
    public Activity hostActivity;
    public long showTimeMillis;
    /**
     * Dark-mode state at the time the panel was built; a change forces a new panel.
     */
    public boolean darkMode;

    // 展示会话框
    // ⚠️ 支持动态显示背景
    public final void show(@Nullable String url) {
        // show does nothing until application has been set.
        if (application == null) return;
        // 会话框未展示时才处理
        if (webPanel == null || !webPanel.isAttachedToWindow()) {
            // 没有准备好或背景风格已发生更改时创建新的会话框实例
            if (webPanel == null || darkMode != DeviceInfo.isDarkMode(application)) {
                // The hidden panel that is replaced has its WebView destroyed.
                if (webPanel != null) {
                    webPanel.webView.destroy();
                }
                // Example: with currentUrl "a", show(null) builds the panel on "a", while
                // show("b") builds it on "b".
                String panelUrl = BillingHelper.anyBlank(url) ? currentUrl : url;
                createPanel(panelUrl);
            }
            // 通知悬浮球会话框已展示
            FloatBallManager floatBallManager = FloatBallManager.Holder.instance;
            // suspended stays true until dismiss, or a failed addView, clears it.
            floatBallManager.suspended = true;
            floatBallManager.showNextFromQueue();
            floatBallManager.isLandscape = DeviceInfo.isLandscape(hostActivity);
            // 更新链接地址
            if (!TextUtils.isEmpty(url)) {
                // The same URL as before only signals the page with window.onAppear(). A new URL
                // is loaded and remembered, so with currentUrl "a", show("b") loads "b" and stores
                // it.
                if (TextUtils.equals(currentUrl, url)) {
                    webPanel.webView.loadUrl("javascript:window.onAppear()");
                } else {
                    webPanel.webView.loadUrl(url);
                    currentUrl = url;
                }
            } else {
                webPanel.webView.loadUrl("javascript:window.onAppear()");
            }
            // 显示面板
            try {
                // A failed addView is printed, and the float ball leaves the panel state.
                windowManager.addView(webPanel, createLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
                floatBallManager.suspended = false;
                return;
            }
            // The start time is set only once the view has actually been added.
            showTimeMillis = System.currentTimeMillis();
        }
    }

    // 隐藏会话框
    public final void dismiss(boolean isRecycle) {
        if (webPanel != null) {
            if (webPanel.isAttachedToWindow()) {
                windowManager.removeViewImmediate(webPanel);
            }
            // true destroys the WebView and drops the panel, so the next show builds a fresh one.
            // false keeps the panel hidden with its page for reuse.
            if (isRecycle) {
                webPanel.webView.destroy();
                webPanel = null;
            }
        }
        // 通知悬浮球会话框已隐藏
        FloatBallManager floatBallManager = FloatBallManager.Holder.instance;
        // This runs even when no panel was showing, so the float ball always leaves the suspended
        // state.
        floatBallManager.suspended = false;
        floatBallManager.showNextFromQueue();

        // <埋点>
        if (showTimeMillis > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_name", "cashier_page_end");
                jsonObject.put("duration", System.currentTimeMillis() - showTimeMillis);
                BillingClient.Holder.INSTANCE.sendRequest("cashier_page_end", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Cleared so that a later dismiss reports no second end for the same show.
            showTimeMillis = 0;
        }
        // </埋点>
    }

    // 创建会话框
    public final void createPanel(String url) {
        webPanel = new WebPanelView(application);
        webPanel.webView.loadUrl(url);
        webPanel.setOnCloseClickListener(this::onCloseClicked);
        // Recorded after building, so show compares against the mode this panel was made in.
        darkMode = DeviceInfo.isDarkMode(application);
    }

    // 点击关闭
    private void onCloseClicked(View view) {
        dismiss(false);
        FloatBallController.Holder.instance.moveToEdge();
    }

    // 创建会话框布局参数
    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        // 设置窗口属性
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // If the activity has already been collected, the fullscreen flags are skipped.
        Activity activity = activityRef.get();
        // 处理刘海屏显示
        if (activity != null && !DeviceInfo.isNotFullscreen(activity)) {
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
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (DeviceInfo.isRotatedSideways(application)) {
            // 横屏：屏幕居左
            params.gravity = Gravity.START;
        } else {
            // 其他情况：屏幕底部弹出
            params.gravity = Gravity.BOTTOM;
        }
        return params;
    }

    public static final class InstanceHolder {
        /**
         * Created eagerly, and used by both popup managers and by WebPanelView's back-key
         * handling.
         */
        public static final WebPopupManager instance = new WebPopupManager();
    }
}
