/*
 * Drives the web-page (H5) payment path used when the service cannot be bound. Each public method
 * builds its request, then on the main thread loadPage creates a fresh IapWebView and loads
 * ApiUrls.messageUrl; only after that page reports loaded does it attach the ResultCallback and
 * run a javascript: call carrying the quoted request. A load error goes straight to the callback's
 * onFailure with ERROR.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ResultCallback;
import callback.WebViewLoadListener;
import config.ApiUrls;
import connection.ConnectionInfo;
import billing.util.BillingHelper;
import billing.util.PrefsHelper;
import app.iap.web.IapWebView;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;

/**
 * H5计费调用管理
 */
public final class H5BillingBridge {
    /**
     * Main-looper handler; every WebView here is created and driven from it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 商品详情 发送报文
     *
     * @param skuType 商品类型
     * @param skuIds  商品列表
     */
    public static void querySkuDetailsH5(
            Context context, String skuType, List<String> skuIds, ResultCallback callBack) {
        Log.d("a", "querySkuDetailsH5");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("skuType", skuType);
            JSONArray jsonArray = new JSONArray();
            // Each id becomes an object, so ids a and b give skuList [{"id":"a"},{"id":"b"}].
            for (int i = 0; i < skuIds.size(); i++) {
                JSONObject skus = new JSONObject();
                skus.put("id", skuIds.get(i));
                jsonArray.put(skus);
            }
            jsonBody.put("skuList", jsonArray);
        } catch (JSONException e) {
            // A put failure is only printed; the partly built body is still sent.
            e.printStackTrace();
        }
        // JSONObject.quote turns the body into one quoted, escaped string literal, so the page
        // function gets a single string argument.
        mainHandler.post(() -> loadPage(
                context, "javascript:window.querySkuList(" + JSONObject.quote(jsonBody.toString()) + ")", callBack));
    }

    /**
     * 启动下单 发送报文
     */
    public static void launchBillingFlowH5(Activity activity,
                                           String sku, String obfuscatedAccountId,
                                           String obfuscatedProfileId, String webhook,
                                           ResultCallback callBack) {
        // Same pattern as querySkuDetailsH5, with the Activity as the WebView context.
        Log.d("a", "launchBillingFlowH5");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("sku", sku);
            jsonBody.put("obfuscatedAccountId", obfuscatedAccountId);
            jsonBody.put("obfuscatedProfileId", obfuscatedProfileId);
            jsonBody.put("webhook", webhook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> loadPage(
                activity, "javascript:window.launchBillingFlow(" + JSONObject.quote(jsonBody.toString()) + ")",
                callBack));
    }

    /**
     * 查询订单 发送报文
     *
     * @param skuType 商品类型
     */
    public static void queryPurchasesH5(
            Context context, String skuType, ResultCallback callBack) {
        Log.d("a", "queryPurchasesH5");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("skuType", skuType);
            //查询本地未完结订单
            String orderList = PrefsHelper.getPref(context, "unknown_orders");
            // With nothing stored or an empty array, the adapter gets an empty purchases result at
            // once and no page loads; callBack must be a PurchasesQueryAdapter here.
            if (BillingHelper.anyBlank(orderList) || TextUtils.equals(orderList, "[]")) {
                ((PurchasesQueryAdapter) callBack).onSuccess("{purchases:[]}");
                return;
            }
            // A malformed stored list throws here; the catch only prints it, and the request still
            // goes out without orderList.
            JSONArray jsonOrderList = new JSONArray(orderList);
            JSONArray orders = new JSONArray();
            int size = jsonOrderList.length();
            for (int i = 0; i < size; i++) {
                JSONObject order = jsonOrderList.optJSONObject(i);
                // Orders more than 345600000 ms (four days) past orderTime are dropped; a missing
                // orderTime reads as 0 and so counts as expired.
                long orderTime = order.optLong("orderTime");
                String packageName = order.optString("pkg");
                //先判断订单是否过期
                if (new Date().getTime() - orderTime > 345600000L) {
                    // remove(i--) and size-- make the loop re-read slot i, which now holds the
                    // next order; removing index 2 of 5 retries index 2 with size 4.
                    jsonOrderList.remove(i--);
                    size--;
                    continue;
                }
                //判断订单是否属于当前包名
                if (!TextUtils.equals(packageName, ConnectionInfo.INSTANCE.packageName)) {
                    // Other packages' orders stay stored but are not queried.
                    continue;
                }
                JSONObject orderItem = new JSONObject();
                orderItem.put("id", order.optString("orderId"));
                orders.put(orderItem);
            }
            // The list without expired orders is written back before the page call.
            PrefsHelper.putPref(context, "unknown_orders", jsonOrderList.toString());
            jsonBody.put("orderList", orders);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainHandler.post(() -> {
            loadPage(
                    context, "javascript:window.queryPurchases(" + JSONObject.quote(jsonBody.toString()) + ")",
                    callBack);
        });
    }

    /**
     * 完成订单确认 发送报文
     */
    public static void acknowledgePurchaseH5(
            Context context, String token, ResultCallback callBack) {
        Log.d("a", "acknowledgePurchaseH5");
        // Only the token is quoted as the argument, with no JSON wrapper; consumePurchaseH5 works
        // the same way.
        mainHandler.post(() ->
                loadPage(
                        context, "javascript:window.acknowledgePurchase("
                                + JSONObject.quote(token) + ")", callBack));
    }

    /**
     * 完成订单消耗 发送报文
     */
    public static void consumePurchaseH5(
            Context context, String token, ResultCallback callBack) {
        Log.d("a", "consumePurchaseH5");
        mainHandler.post(() ->
                loadPage(
                        context, "javascript:window.consumePurchase("
                                + JSONObject.quote(token) + ")", callBack));
    }

    /**
     * 加载数据
     */
    public static void loadPage(
            Context context, final String url, final ResultCallback callBack) {
        // The callback is set and the javascript call made only after onLoaded, through another
        // main-thread post.
        IapWebView webView = new IapWebView(context);
        webView.setWebViewLoadListener(new WebViewLoadListener() {
            @Override
            public void onLoaded() {
                mainHandler.post(() -> {
                    webView.setH5ToCallBack(callBack);
                    webView.loadUrl(url);
                });
            }

            @Override
            public void onError() {
                // Failure goes to the callback directly, without posting to mainHandler.
                callBack.onFailure(BillingResponseCode.ERROR, "request error,please check the network");
            }
        });
        webView.loadUrl(ApiUrls.messageUrl);
    }
}
