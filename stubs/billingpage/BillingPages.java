/*
 * Shadows WebView for Robolectric so that no page is fetched and no JavaScript runs; loads and
 * window.* calls are answered at once through the view's IapJsKit from the static backend and
 * orders. Tests set the static flags and must call resetPages between tests.
 */
package billingpage;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import app.iap.web.IapJsBridge;
import backend.BillingBackend;

/**
 * Stand-in for the billing web pages (the message page at ApiUrls.messageUrl and the payment page
 * that ClientPaymentWebActivity loads), which can't be had here and whose JavaScript would not run
 * under Robolectric: a WebView shadow that plays them through the view's IapJsKit. A page load
 * reports the page loaded; each window.* call is answered from a BillingBackend and the orders
 * made. The payment page records its order and answers unpaid unless a test sets userPays.
 */
@Implements(WebView.class)
public class BillingPages extends ShadowWebView {

    public static BillingBackend backend;
    /** The user pays on the payment page; otherwise cancels. Only a test sets it. */
    public static boolean userPays;
    /** The user stays on the payment page, neither paying nor cancelling. */
    public static boolean userWaits;
    /** When set, the payment page first opens this extra page (type 1) and goes on after its bindInfo. */
    public static String extraPage;
    /** Every page load fails. */
    public static boolean offline;
    /** Orders made by launchBillingFlow. */
    public static List<JSONObject> orders;
    /** The window.sendBindInfo, backPaymentPage and onAppear calls the pages took, as name:argument. */
    public static List<String> pageCalls;

    @RealObject
    private WebView view;
    private JSONObject payment;

    /** Robolectric does not reset a shadow registered in robolectric.properties: tests call this. */
    public static void resetPages() {
        ShadowWebView.reset();
        backend = new BillingBackend();
        userPays = false;
        userWaits = false;
        extraPage = null;
        offline = false;
        orders = new ArrayList<>();
        pageCalls = new ArrayList<>();
    }

    static {
        resetPages();
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        IapJsBridge page = (IapJsBridge) getJavascriptInterface("IapJsKit");
        if (page == null) {
            return;
        }
        // Unlike a real WebView, a javascript: URL is not run but parsed as one
        // window.name(argument) call and answered directly.
        if (url.startsWith("javascript:window.")) {
            answer(page, url.substring("javascript:window.".length()));
        } else if (url.startsWith("http") && offline) {
            // A real WebView reports the failure only after a network attempt; here every http
            // load fails at once, with a host-lookup error.
            getWebViewClient().onReceivedError(view, new FailedRequest(url), new LoadError());
        } else if (url.startsWith("http")) {
            // No page content is fetched or rendered: any http URL counts as loaded straight away.
            page.onPageLoaded();
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        IapJsBridge page = (IapJsBridge) getJavascriptInterface("IapJsKit");
        // Unlike a real WebView, the script is never evaluated; only a window.* call is answered,
        // and any other script has no effect here.
        if (page != null && script.startsWith("window.")) {
            answer(page, script.substring("window.".length()));
        }
    }

    /** call is name(argument), the argument a quoted string or nothing. */
    private void answer(IapJsBridge page, String call) {
        String name = call.substring(0, call.indexOf('('));
        String quoted = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        try {
            String argument = quoted.isEmpty() ? "" : new JSONArray("[" + quoted + "]").getString(0);
            switch (name) {
                case "querySkuList": {
                    JSONObject request = new JSONObject(argument);
                    page.onResult(ok(backend.products(request.getString("skuType"), ids(request.getJSONArray("skuList")))));
                    break;
                }
                case "launchBillingFlow": {
                    JSONObject order = new JSONObject(argument);
                    if (!backend.catalogue.containsKey(order.optString("sku"))) {
                        page.onResult(error(4, "Item is unavailable"));
                        break;
                    }
                    order.put("orderId", "web-order-" + (orders.size() + 1));
                    orders.add(order);
                    page.onResult(ok(order));
                    break;
                }
                case "queryPurchases": {
                    JSONObject request = new JSONObject(argument);
                    page.onResult(ok(backend.owned(request.getString("skuType"), ids(request.getJSONArray("orderList")))));
                    break;
                }
                case "acknowledgePurchase":
                case "consumePurchase":
                    page.onResult(backend.finish(argument, name.equals("consumePurchase"))
                            ? ok(new JSONObject()) : error(8, "Item is not owned"));
                    break;
                case "paymentInfo":
                    payment = new JSONObject(argument);
                    page.onOrderCreated(payment.getString("orderId"));
                    if (extraPage != null) {
                        page.openExtraPage("1", extraPage);
                    } else {
                        endPayment(page);
                    }
                    break;
                case "sendBindInfo":
                    pageCalls.add(name + ":" + argument);
                    endPayment(page);
                    break;
                default: // backPaymentPage, onAppear: the page only takes note
                    pageCalls.add(name + ":" + argument);
            }
        } catch (JSONException e) {
            page.onResult(error(6, e.getMessage()));
        }
    }

    private void endPayment(IapJsBridge page) throws JSONException {
        if (userWaits) {
            return;
        }
        if (userPays) {
            JSONObject purchase = backend.purchase(view.getContext().getPackageName(), payment.getString("orderId"),
                    payment.getString("sku"), payment.optString("obfuscatedAccountId"), payment.optString("obfuscatedProfileId"));
            page.onPaymentResult("2", purchase.toString());
        } else {
            page.onPaymentResult("3", "");
        }
    }

    private static List<String> ids(JSONArray items) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static String ok(JSONObject data) {
        return "{\"code\":0,\"data\":" + data + "}";
    }

    private static String error(int code, String desc) {
        return "{\"code\":" + code + ",\"desc\":" + JSONObject.quote(desc) + "}";
    }

    private static final class FailedRequest implements WebResourceRequest {
        private final Uri url;

        FailedRequest(String url) {
            this.url = Uri.parse(url);
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }

    private static final class LoadError extends WebResourceError {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    }
}
