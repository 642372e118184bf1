/*
 * Hosts a coupon page in a web view inside a layout with 10 dp rounded corners, for
 * CouponWindowManager to add as its popup window. A back-key press closes that popup through the
 * manager's singleton.
 */
package cashier.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

import billing.util.DeviceInfo;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.web.SdkWebView;

public final class CouponView extends RoundCornerLayout {
    public final SdkWebView webView;

    public CouponView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_float_coupon_view, this);

        webView = findViewById(R.id.coupon_web_view);
        setRadii(DeviceInfo.dpToPx(10.0F), DeviceInfo.dpToPx(10.0F), DeviceInfo.dpToPx(10.0F), DeviceInfo.dpToPx(10.0F));
        setupWebView();
    }

    // 返回键关闭弹窗
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half is acted on and consumed; a back key-up and every other key go to
        // the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            CouponWindowManager.InstanceHolder.INSTANCE.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setupWebView() {
        webView.setWebChromeClient(new ChromeClient());
    }

    private static class ChromeClient extends WebChromeClient {
    }
}
