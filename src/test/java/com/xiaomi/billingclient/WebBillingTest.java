/*
 * Covers the client when no store service can be bound, so it falls back to web pages. connect()
 * declares the store's bind action unbindable before connecting, and BillingPages supplies the
 * page answers, steered by switches such as userPays, userWaits, offline and extraPage, with a
 * backend that holds purchases. buy() launches a purchase and runs the payment activity it starts.
 * onExtraPage() plays a page that the payment page starts for a result, then feeds that result
 * back. Callback results collect in setups, updates, updatedPurchases and answers.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.iap.web.IapJsBridge;
import app.iap.web.IapWebView;
import billing.SkuQueryAdapter;
import billing.util.PrefsHelper;
import billing.web.PaymentAlertDialog;
import billingpage.BillingPages;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

public class WebBillingTest extends BillingTestBase {

    private BillingClient client;
    private final List<BillingResult> setups = new ArrayList<>();
    private final List<Integer> updates = new ArrayList<>();
    private final List<List<Purchase>> updatedPurchases = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();

    private void connect() {
        // Making the bind action unbindable forces the web fallback. idleFor(300) advances far
        // enough for the fallback connection to finish before setup results are read.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.xiaomi.global.payment.BIND_SERVICE");
        client = BillingClient.newBuilder(activity).setListener((result, purchases) -> {
            updates.add(result.getResponseCode());
            updatedPurchases.add(purchases);
        }).build();
        client.startConnection(setups::add);
        idleFor(300);
    }

    /** Launches a purchase of sku and opens the payment page it asks for. */
    private ActivityController<ClientPaymentWebActivity> buy(String sku) {
        SkuDetails details = new SkuDetails();
        details.setSku(sku);
        details.setType("inapp");
        // The launch must return 0. The idle lets the client start the payment activity, whose
        // intent is then run as a ClientPaymentWebActivity, and the second idle lets the page's
        // answer reach the listener.
        assertEquals(0, client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details)
                .setObfuscatedAccountId("account-1").build()).getResponseCode());
        idle();
        ActivityController<ClientPaymentWebActivity> payment = Robolectric.buildActivity(ClientPaymentWebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        return payment;
    }

    /** Runs the page the payment page started for a result; act plays the user there. */
    private void onExtraPage(ClientPaymentWebActivity payment, java.util.function.Consumer<ClientExtraWebActivity> act) {
        // Takes the payment page's for-result start from its shadow and builds the extra page from
        // a copy of that intent. act plays the user there, and the page's result code and data are
        // then delivered back through receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
        ClientExtraWebActivity extra = Robolectric.buildActivity(ClientExtraWebActivity.class, new Intent(started.intent))
                .setup().get();
        act.accept(extra);
        idle();
        shadowOf(payment).receiveResult(started.intent, shadowOf(extra).getResultCode(), shadowOf(extra).getResultIntent());
        idle();
    }

    @Test
    public void withoutStoreConnectsThroughTheWebFallback() {
        connect();

        // The fallback connection reports 0 and is ready, but it does not support subscriptions.
        assertEquals(0, setups.get(0).getResponseCode());
        assertTrue(client.isReady());
        assertFalse(client.supportSubscription());
        client.endConnection();
        assertFalse(client.isReady());
    }

    @Test
    public void querySkuDetailsListsThePageProducts() {
        connect();
        List<SkuDetails> found = new ArrayList<>();

        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp")
                .setSkusList(Arrays.asList("coins_100", "gems_500", "vip_monthly")).build(), (result, list) -> found.addAll(list));
        idle();

        assertEquals(2, found.size());
        // vip_monthly is left out of this inapp answer, so two products come back and the second
        // is gems_500.
        assertEquals("500 Gems", found.get(1).getTitle());
        assertEquals("$4.99", found.get(1).getPrice());
    }

    @Test
    public void paidPurchaseShowsTheDialogThenReportsThePurchase() {
        connect();
        BillingPages.userPays = true;

        ClientPaymentWebActivity payment = buy("coins_100").get();

        // The listener hears 10 first and then 0 with the purchase, so the purchase sits at index
        // 1 of updatedPurchases.
        assertEquals(Arrays.asList(10, 0), updates);
        assertEquals(Arrays.asList("coins_100"), updatedPurchases.get(1).get(0).getSkus());
        assertEquals("account-1", updatedPurchases.get(1).get(0).getObfuscatedAccountId());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void unpaidPurchaseReportsUserCanceled() {
        connect();

        buy("coins_100");

        // Without userPays the second result is 1, and the backend keeps no purchase.
        assertEquals(Arrays.asList(10, 1), updates);
        assertTrue(BillingPages.backend.purchases.isEmpty());
    }

    @Test
    public void backKeyOnThePaymentPageCancels() {
        connect();
        // userWaits keeps the payment page open without an answer, so the back key decides the
        // result, which is code 1.
        BillingPages.userWaits = true;

        ClientPaymentWebActivity payment = buy("coins_100").get();
        payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        assertEquals(Arrays.asList(10, 1), updates);
    }

    @Test
    public void paymentPageDestroyedWithoutResultReportsUnknown() {
        connect();
        BillingPages.userWaits = true;

        // Destroying the waiting page before it answers reports 9 after the first 10.
        buy("coins_100").destroy();
        idle();

        assertEquals(Arrays.asList(10, 9), updates);
    }

    @Test
    public void extraPageBindInfoReachesThePaymentPage() {
        connect();
        // Setting extraPage makes the payment page start that page for a result. The bind id
        // passed to onBindResult reaches the payment page as sendBindInfo with the same id,
        // recorded in pageCalls.
        BillingPages.extraPage = "https://iap.billing.example/bind";
        BillingPages.userPays = true;
        ClientPaymentWebActivity payment = buy("gems_500").get();

        onExtraPage(payment, extra -> ((IapJsBridge) shadowOf(extra.webView).getJavascriptInterface("IapJsKit"))
                .onBindResult("bind-1"));

        assertEquals(Arrays.asList("sendBindInfo:bind-1"), BillingPages.pageCalls);
        assertEquals(Arrays.asList(10, 0), updates);
    }

    @Test
    public void extraPageBackArrowAsksAndCancelReturnsToThePaymentPage() {
        connect();
        BillingPages.extraPage = "https://iap.billing.example/bind";
        ClientPaymentWebActivity payment = buy("gems_500").get();

        onExtraPage(payment, extra -> {
            // The back arrow opens a retain dialog titled with iap_retain_message. Clicking
            // button1 finishes the extra page with result 300, the payment page then records
            // backPaymentPage:1, and no purchase result follows the first 10.
            extra.backButton.performClick();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.iap_retain_message),
                    ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            dialog.findViewById(R.id.button1).performClick();
            assertEquals(300, shadowOf(extra).getResultCode());
        });

        assertEquals(Arrays.asList("backPaymentPage:1"), BillingPages.pageCalls);
        assertEquals(Arrays.asList(10), updates);
    }

    @Test
    public void exitDialogButtonsReportTheirOwnCodes() {
        List<Integer> which = new ArrayList<>();
        // The dialog is built straight from AlertParams. Each listener receives the
        // DialogInterface constant of the clicked button, so one list records both clicks in
        // order.
        PaymentAlertDialog.AlertParams params = new PaymentAlertDialog.AlertParams();
        params.positiveText = "Leave";
        params.positiveListener = (dialog, code) -> which.add(code);
        params.negativeText = "Stay";
        params.negativeListener = (dialog, code) -> which.add(code);
        PaymentAlertDialog dialog = new PaymentAlertDialog(activity);
        dialog.params = params;
        dialog.show();

        dialog.positiveButton.performClick();
        dialog.negativeButton.performClick();

        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), which);
    }

    @Test
    public void paymentPageLinkToAnotherAppOpensOnlyBrowsableScreens() {
        connect();
        BillingPages.userWaits = true;
        ClientPaymentWebActivity payment = buy("coins_100").get();

        // A link with a non-web scheme must be taken over (true) and opened as an activity viewing
        // that URI with CATEGORY_BROWSABLE added.
        assertTrue(shadowOf(payment.webView).getWebViewClient().shouldOverrideUrlLoading(payment.webView, "wallet://pay?order=1"));

        Intent opened = shadowOf(payment).getNextStartedActivity();
        assertEquals("wallet://pay?order=1", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void queryPurchasesReturnsThePurchasesOfTheRecordedOrders() {
        connect();
        BillingPages.userPays = true;
        buy("coins_100");

        // The single order recorded by the paid purchase comes back with the same token the
        // listener received.
        List<Purchase> purchases = queryPurchases(client, "inapp");

        assertEquals(1, purchases.size());
        assertEquals(updatedPurchases.get(1).get(0).getPurchaseToken(), purchases.get(0).getPurchaseToken());
    }

    @Test
    public void queryPurchasesWithNothingStoredLoadsNoPage() {
        connect();
        // With nothing stored the query answers 0 with an empty list even though offline is set,
        // which shows no page was loaded.
        BillingPages.offline = true;

        client.queryPurchasesAsync("inapp", (result, purchases) -> answers.add(result.getResponseCode() + ":" + purchases.size()));
        idle();

        assertEquals(Arrays.asList("0:0"), answers);
    }

    @Test
    public void storedOrdersOfOtherAppsOrOlderThanFourDaysAreLeftOut() throws Exception {
        connect();
        long now = System.currentTimeMillis();
        String pkg = activity.getPackageName();
        // The backend records three orders, and unknown_orders lists them: old at now minus
        // 345600001 ms, one past four days (4 × 86400000 = 345600000), foreign under another
        // package, and fresh at now. Only fresh is returned. old is dropped from the stored list
        // while foreign is kept, so two entries remain with foreign first.
        for (String[] order : new String[][]{{"old", pkg}, {"foreign", "com.other.game"}, {"fresh", pkg}}) {
            BillingPages.backend.purchase(order[1], order[0], "coins_100", "", "");
        }
        PrefsHelper.putPref(activity, "unknown_orders", new JSONArray()
                .put(new JSONObject().put("orderId", "old").put("pkg", pkg).put("orderTime", now - 345600001L))
                .put(new JSONObject().put("orderId", "foreign").put("pkg", "com.other.game").put("orderTime", now))
                .put(new JSONObject().put("orderId", "fresh").put("pkg", pkg).put("orderTime", now)).toString());

        List<Purchase> purchases = queryPurchases(client, "inapp");

        assertEquals(1, purchases.size());
        assertEquals("fresh", purchases.get(0).getOrderId());
        JSONArray kept = new JSONArray(PrefsHelper.getPref(activity, "unknown_orders"));
        assertEquals(2, kept.length());
        assertEquals("foreign", kept.getJSONObject(0).getString("orderId"));
    }

    @Test
    public void acknowledgeAndConsumePassTheTokenBackOnlyOnSuccess() {
        connect();
        BillingPages.userPays = true;
        buy("coins_100");
        String token = updatedPurchases.get(1).get(0).getPurchaseToken();

        // An idle after each call keeps answers in call order: 0 for the real token, 8 for the
        // forged one, 0 with the token on the first consume, and 8 with an empty token on the
        // second.
        client.acknowledgePurchase(token, result -> answers.add(result.getResponseCode()));
        idle();
        client.acknowledgePurchase("forged", result -> answers.add(result.getResponseCode()));
        idle();
        client.consumeAsync(token, (result, consumed) -> answers.add(result.getResponseCode() + ":" + consumed));
        idle();
        client.consumeAsync(token, (result, consumed) -> answers.add(result.getResponseCode() + ":" + consumed));
        idle();

        assertEquals(Arrays.asList(0, 8, "0:" + token, "8:"), answers);
        assertTrue(queryPurchases(client, "inapp").isEmpty());
    }

    @Test
    public void pageLoadErrorAnswersRequestError() {
        connect();
        BillingPages.offline = true;

        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(Arrays.asList("coins_100")).build(),
                (result, list) -> answers.add(result.getResponseCode() + ":" + result.getDebugMessage() + ":" + list.size()));
        idle();

        // With offline set the page load fails, and the query answers 6 with a fixed network
        // message and no products.
        assertEquals(Arrays.asList("6:request error,please check the network:0"), answers);
    }

    @Test
    public void invalidPageAnswerIsAnError() {
        connect();
        IapWebView page = new IapWebView(activity);
        // A bare IapWebView is given a SkuQueryAdapter around the internal billing client
        // singleton. Passing onResult an HTML string instead of the expected data makes the
        // adapter answer 6 with a format error.
        page.setH5ToCallBack(new SkuQueryAdapter(billing.BillingClient.Holder.INSTANCE,
                (result, list) -> answers.add(result.getResponseCode() + ":" + result.getDebugMessage())));

        ((IapJsBridge) shadowOf(page).getJavascriptInterface("IapJsKit")).onResult("<html>busy</html>");
        idle();

        assertEquals(Arrays.asList("6:response data format illegal"), answers);
    }
}
