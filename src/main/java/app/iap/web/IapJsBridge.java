/*
 * Exposes native actions to page JavaScript through methods bound to one IapWebView. Payment calls
 * act only when the view's context is a ClientPaymentWebActivity, and onBindResult only when it is
 * a ClientExtraWebActivity; in any other host those calls are dropped without a word. Results go
 * back through the web view, the payment activity, the float-ball and popup singletons, or shared
 * preferences for created orders.
 */
package app.iap.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.floatball.FloatBallManager;
import billing.util.PrefsHelper;
import billing.web.ExtraWebLauncher;
import billing.web.PaymentResultHandler;
import cashier.popup.CouponView;
import cashier.popup.CouponWindowManager;
import cashier.popup.FloatBallController;
import cashier.popup.WebPanelView;
import cashier.popup.WebPopupManager;

import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

/**
 * 页面通过 IapJsKit 调用原生能力的 JS 桥。
 * <p>
 * JavaScript calls these methods on a background thread, so everything that touches views or
 * activities is posted to the view's thread.
 */
public final class IapJsBridge {

    /**
     * Its context decides which host activity a call acts on, and close matches windows against it
     * by identity.
     */
    public final IapWebView webView;

    public IapJsBridge(IapWebView webView) {
        this.webView = webView;
    }

    /** 页面加载完成 */
    @JavascriptInterface
    public void onPageLoaded() {
        // May be null when nothing waits for the load; read on the JavaScript thread, not posted.
        if (webView.loadListener != null) {
            webView.loadListener.onLoaded();
        }
    }

    /** 页面回传请求结果 {"code":..,"data":{..}} */
    @JavascriptInterface
    public void onResult(String json) {
        // The JSON goes on exactly as the page sent it; this bridge parses nothing.
        webView.notifyAndDestroy(json);
    }

    /** 支付结果："1" 未知，"2" 成功（附订单数据），"3" 取消 */
    @JavascriptInterface
    public void onPaymentResult(String code, String purchase) {
        if (webView.getContext() instanceof ClientPaymentWebActivity) {
            // Posted because PaymentResultHandler works on the activity; code and purchase pass
            // through unparsed.
            webView.post(new PaymentResultHandler((ClientPaymentWebActivity) webView.getContext(), code, purchase));
        }
    }

    /** 支付页打开附加页面 */
    @JavascriptInterface
    public void openExtraPage(String type, String url) {
        if (webView.getContext() instanceof ClientPaymentWebActivity) {
            webView.post(new ExtraWebLauncher((ClientPaymentWebActivity) webView.getContext(), type, url));
        }
    }

    /** 支付页是否允许返回键取消 */
    @JavascriptInterface
    public void setCancelable(boolean cancelable) {
        // Unlike the other calls, this is a plain field write made on the JavaScript thread
        // without posting.
        if (webView.getContext() instanceof ClientPaymentWebActivity) {
            ((ClientPaymentWebActivity) webView.getContext()).cancelable = cancelable;
        }
    }

    /** 附加页面完成，把 bindInfo 带回支付页 */
    @JavascriptInterface
    public void onBindResult(String bindInfo) {
        if (webView.getContext() instanceof ClientExtraWebActivity) {
            ClientExtraWebActivity activity = (ClientExtraWebActivity) webView.getContext();
            webView.post(() -> {
                // Code 200 and the bindInfo extra go back to the activity that started this one;
                // finish follows in the same post.
                activity.setResult(200, new Intent().putExtra("bindInfo", bindInfo));
                activity.finish();
            });
        }
    }

    /** 下单成功：记入 unknown_orders，供 queryPurchasesH5 查询 */
    @JavascriptInterface
    public synchronized void onOrderCreated(String orderId) {
        Context context = webView.getContext();
        String orders = PrefsHelper.getPref(context, "unknown_orders");
        try {
            // A missing or empty pref starts a new array; stored text that is not a JSON array
            // throws, and the order is logged and dropped. E.g. with one order stored, a second
            // call writes a two-element array.
            JSONArray orderList = TextUtils.isEmpty(orders) ? new JSONArray() : new JSONArray(orders);
            JSONObject order = new JSONObject();
            order.put("orderId", orderId);
            order.put("pkg", context.getPackageName());
            // Wall-clock milliseconds at the moment the page reports the order.
            order.put("orderTime", System.currentTimeMillis());
            orderList.put(order);
            PrefsHelper.putPref(context, "unknown_orders", orderList.toString());
        } catch (JSONException e) {
            Log.d("w", "saveOrder fail ： " + e.getMessage());
        }
    }

    /** 浮球面板或优惠券页面关闭自己 */
    @JavascriptInterface
    public void close() {
        // Decides on the view's thread which window owns this view, the float-ball panel first and
        // then the coupon view; a view that is neither stays open.
        webView.post(() -> {
            WebPanelView panel = WebPopupManager.InstanceHolder.instance.webPanel;
            CouponView coupon = CouponWindowManager.InstanceHolder.INSTANCE.couponView;
            if (panel != null && panel.webView == webView) {
                WebPopupManager.InstanceHolder.instance.dismiss(false);
                FloatBallController.Holder.instance.moveToEdge();
            } else if (coupon != null && coupon.webView == webView) {
                CouponWindowManager.InstanceHolder.INSTANCE.dismiss();
            }
        });
    }

    /** 在 WebActivity 中打开网页 */
    @JavascriptInterface
    public void openWebPage(String url) {
        // Posted so that FloatBallManager's singleton works on the view's thread; url is passed
        // unchecked.
        webView.post(() -> FloatBallManager.Holder.instance.openWebPage(url));
    }

    /** 启动商店客户端的页面 */
    @JavascriptInterface
    public void startClientAction(String sdkOrderId, String action, String heightPercent) {
        // All three strings, heightPercent included, go on as text without parsing.
        webView.post(() -> FloatBallManager.Holder.instance.startClientAction(sdkOrderId, action, heightPercent));
    }
}
