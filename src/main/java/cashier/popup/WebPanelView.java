/*
 * A panel holding an SdkWebView and a close control. It is inflated from a landscape or portrait
 * layout, chosen by DeviceInfo.isRotatedSideways when the panel is built, and that layout stays
 * for the panel's lifetime.
 */
package cashier.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import billing.util.DeviceInfo;
import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * 对话框
 * 支持返回键隐藏
 * 包含自定义布局
 */

public final class WebPanelView extends FrameLayout {

    public final SdkWebView webView;
    public final ViewGroup closeButton;

    public WebPanelView(@NonNull Context context) {
        super(context);

        // 创建面板视图
        if (DeviceInfo.isRotatedSideways(context)) {
            inflate(context, R.layout.iap_float_panel_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_panel_view_port, this);
        }
        // 初始化组件
        webView = findViewById(R.id.panel_web_view);
        closeButton = findViewById(R.id.close);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // 处理返回键
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // dismiss(false) hides the panel but keeps it and its WebView for the next show. The
            // float ball then moves to the edge, the same as a click on the close button.
            WebPopupManager.InstanceHolder.instance.dismiss(false);
            FloatBallController.Holder.instance.moveToEdge();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnCloseClickListener(View.OnClickListener clickListener) {
        // WebPopupManager passes its close handler here when it builds the panel.
        closeButton.setOnClickListener(clickListener);
    }
}
