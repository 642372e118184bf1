/*
 * Exercises the client when the store app is present. connect() installs a fake StoreApp, sets its
 * plugin version, and sets a device config whose subscription region list holds the current
 * locale's country. It then builds a client whose listener records every purchase result and list.
 * Purchases go through launch(), which returns the immediate result, and startedProxy(), which
 * runs the activity that launch started so that the store can answer payment through it. setups,
 * updates, updatedPurchases and answers collect callback results in arrival order.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import store.StoreApp;

public class StoreBillingTest extends BillingTestBase {

    private StoreApp store;
    private BillingClient client;
    private final List<BillingResult> setups = new ArrayList<>();
    private final List<BillingResult> updates = new ArrayList<>();
    private final List<List<Purchase>> updatedPurchases = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();

    private void connect() {
        // Plugin 121 is the version that subscriptions need, as the subscription test checks, so
        // the default connection supports them.
        connect(121);
    }

    private void connect(int pluginVersion) {
        store = StoreApp.install(activity.getApplication());
        store.service.pluginVersion = pluginVersion;
        // Listing the default locale's country makes this device's region qualify for
        // subscriptions.
        store.service.deviceConfig = "{\"subscribeRegionList\":[\"" + Locale.getDefault().getCountry() + "\"]}";
        client = BillingClient.newBuilder(activity).setListener((result, purchases) -> {
            updates.add(result);
            updatedPurchases.add(purchases);
        }).build();
        client.startConnection(setups::add);
        idle();
    }

    private static SkuDetails sku(String id, String type) {
        SkuDetails details = new SkuDetails();
        details.setSku(id);
        details.setType(type);
        return details;
    }

    private BillingResult launch(String id, String type) {
        // The account id is read back later from the purchase, and on older plugins the webhook
        // URL shows up in the service's floatViewUrls.
        return client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku(id, type))
                .setObfuscatedAccountId("account-1").setWebHookUrl("https://game.example/hook").build());
    }

    /** What the app's activity started, run as Android would run it. */
    private ActivityController<ProxyBillingActivity> startedProxy() {
        // Runs the intent that the host started through setup as a ProxyBillingActivity, the way
        // Android would start it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ProxyBillingActivity.class, started).setup();
    }

    @Test
    public void connectBindsTheStoreServiceAndEndConnectionUnbinds() {
        connect();

        assertEquals(0, setups.get(0).getResponseCode());
        assertTrue(client.isReady());
        client.endConnection();
        assertFalse(client.isReady());
        // After endConnection the application holds one unbound service connection, which is the
        // one bound during connect.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void binderDeathRebinds() {
        connect();

        // Calling the death recipient directly makes the client not ready at once. The idle lets
        // it rebind, which calls the setup listener a second time.
        billing.BillingClient.Holder.INSTANCE.deathRecipient.binderDied();
        assertFalse(client.isReady());
        idle();

        assertTrue(client.isReady());
        assertEquals(2, setups.size());
    }

    @Test
    public void subscriptionsNeedPlugin121AndTheDeviceRegion() {
        connect();
        assertTrue(client.supportSubscription());

        client.endConnection();
        // Each reconnect needs endConnection first. Lowering the plugin to 120, or listing a
        // region without this device's country, each turns subscription support off on its own.
        // While unsupported, both a subs launch and a subs query answer -2.
        store.service.pluginVersion = 120;
        client.startConnection(setups::add);
        idle();
        assertFalse(client.supportSubscription());

        client.endConnection();
        store.service.pluginVersion = 121;
        store.service.deviceConfig = "{\"subscribeRegionList\":[\"ZZ\"]}";
        client.startConnection(setups::add);
        idle();
        assertFalse(client.supportSubscription());
        assertEquals(-2, launch("vip_monthly", "subs").getResponseCode());
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs").setSkusList(Arrays.asList("vip_monthly")).build(),
                (result, list) -> answers.add(result.getResponseCode()));
        idle();
        assertEquals(Arrays.asList(-2), answers);
    }

    @Test
    public void querySkuDetailsListsTheStoreProductsOfTheType() {
        connect();
        List<SkuDetails> found = new ArrayList<>();

        // The inapp query returns only coins_100, because vip_monthly comes back only for type
        // subs and the id nothing is unknown. Both callbacks append in call order, so index 0 is
        // the coin and index 1 the subscription.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp")
                .setSkusList(Arrays.asList("coins_100", "vip_monthly", "nothing")).build(), (result, list) -> found.addAll(list));
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs")
                .setSkusList(Arrays.asList("vip_monthly")).build(), (result, list) -> found.addAll(list));
        idle();

        assertEquals(2, found.size());
        assertEquals("100 Coins", found.get(0).getTitle());
        assertEquals("$0.99", found.get(0).getPrice());
        assertEquals("vip_monthly", found.get(1).getSku());
    }

    @Test
    public void paidPurchaseReachesTheListenerWithThePurchase() throws Exception {
        connect();
        store.userPays = true;

        assertEquals(0, launch("coins_100", "inapp").getResponseCode());
        ProxyBillingActivity proxy = startedProxy().get();
        // answerPayment makes the store answer through the proxy, paid or unpaid depending on
        // userPays.
        store.answerPayment(proxy);
        idle();

        assertEquals(0, updates.get(0).getResponseCode());
        assertEquals(Arrays.asList("coins_100"), updatedPurchases.get(0).get(0).getSkus());
        assertEquals("account-1", updatedPurchases.get(0).get(0).getObfuscatedAccountId());
        // The store also received a developer_info request whose payload names this app's package.
        String[] developerInfo = store.service.requests.stream().filter(r -> r[0].equals("developer_info")).findFirst().get();
        assertEquals(activity.getPackageName(), new JSONObject(developerInfo[1]).getString("packageName"));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void unpaidPurchaseReportsUserCanceled() {
        connect();

        launch("coins_100", "inapp");
        store.answerPayment(startedProxy().get());
        idle();

        // Without userPays the listener gets code 1 with an empty list, and the backend records no
        // purchase.
        assertEquals(1, updates.get(0).getResponseCode());
        assertTrue(updatedPurchases.get(0).isEmpty());
        assertTrue(store.service.backend.purchases.isEmpty());
    }

    @Test
    public void proxyDestroyedWithoutResultReportsUnknown() {
        connect();

        launch("coins_100", "inapp");
        // Destroying the proxy before any answer still reaches the listener, with code 9.
        startedProxy().destroy();
        idle();

        assertEquals(9, updates.get(0).getResponseCode());
    }

    @Test
    public void olderPluginsBuyThroughTheService() {
        // Plugin 112 takes the older route. The launch still returns 0 and the webhook URL goes to
        // the service, and the listener hears 10 before the final 0 that carries the purchase at
        // index 1.
        connect(112);
        store.userPays = true;

        assertEquals(0, launch("gems_500", "inapp").getResponseCode());
        idle();
        store.answerPayment(startedProxy().get());
        idle();

        assertEquals(Arrays.asList("https://game.example/hook"), store.service.floatViewUrls);
        assertEquals(10, updates.get(0).getResponseCode());
        assertEquals(0, updates.get(1).getResponseCode());
        assertEquals(Arrays.asList("gems_500"), updatedPurchases.get(1).get(0).getSkus());
    }

    @Test
    public void secondLaunchWithinOneAndAHalfSecondsIsRefused() {
        connect();

        assertEquals(0, launch("coins_100", "inapp").getResponseCode());
        // The second launch comes straight after the first, inside the 1.5 second window, so it
        // returns 6.
        assertEquals(6, launch("coins_100", "inapp").getResponseCode());
    }

    @Test
    public void queryAcknowledgeAndConsumeTheStorePurchases() {
        connect();
        store.userPays = true;
        launch("coins_100", "inapp");
        store.answerPayment(startedProxy().get());
        idle();
        String token = updatedPurchases.get(0).get(0).getPurchaseToken();

        assertEquals(token, queryPurchases(client, "inapp").get(0).getPurchaseToken());
        assertTrue(queryPurchases(client, "subs").isEmpty());
        client.acknowledgePurchase(token, result -> answers.add(result.getResponseCode()));
        client.acknowledgePurchase("forged", result -> answers.add(result.getResponseCode()));
        client.consumeAsync(token, (result, consumed) -> answers.add(consumed));
        // Acknowledging gives 0 for the real token and 8 for a forged one. The first consume
        // passes the token back; the second gives code 8 joined to an empty token, which makes the
        // string 8.
        client.consumeAsync(token, (result, consumed) -> answers.add(result.getResponseCode() + consumed));
        idle();

        assertEquals(Arrays.asList(0, 8, token, "8"), answers);
        assertTrue(store.service.backend.purchases.get(0).optBoolean("acknowledged"));
        // Consuming removes the purchase, so a later inapp query is empty.
        assertTrue(queryPurchases(client, "inapp").isEmpty());
    }

    @Test
    public void notConnectedCallsAnswerMinusOneWithEmptyLists() {
        // This client never called startConnection. Every call answers -1 with no idle in between,
        // lists come back empty and consume passes back an empty token.
        BillingClient offline = BillingClient.newBuilder(activity).build();

        offline.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(Arrays.asList("coins_100")).build(),
                (result, list) -> answers.add(result.getResponseCode() + ":" + list.size()));
        offline.queryPurchasesAsync("inapp", (result, list) -> answers.add(result.getResponseCode() + ":" + list.size()));
        offline.acknowledgePurchase("token-1", result -> answers.add(result.getResponseCode()));
        offline.consumeAsync("token-1", (result, token) -> answers.add(result.getResponseCode() + ":" + token));

        assertEquals(Arrays.asList("-1:0", "-1:0", -1, "-1:"), answers);
        assertEquals(-1, offline.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSkuDetails(sku("coins_100", "inapp")).build()).getResponseCode());
    }

    @Test
    public void subscriptionPagesOpenInTheStoreWithTheTokenAndReserveData() {
        connect();

        client.linkedSubsList(activity, 7, "reserve-1");
        client.linkedSubsDetail(activity, 8, "", "reserve-2");
        client.linkedSubsDetail(activity, 9, "token-1", "reserve-3");

        // The detail call with an empty token starts nothing, so only two starts are queued and a
        // third read is null.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST", list.getAction());
        assertEquals(activity.getPackageName(), list.getStringExtra("packageName"));
        assertEquals("reserve-1", list.getStringExtra("reserve_data"));
        assertEquals("token-1", detail.getStringExtra("purchaseToken"));
        assertEquals("reserve-3", detail.getStringExtra("reserve_data"));
    }

    @Test
    public void cashierStepsReachTheServiceWithUuidAndPackage() throws Exception {
        connect();

        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(Arrays.asList("coins_100")).build(),
                (result, list) -> { });
        idle();

        // Every request recorded during connect and one SKU query must be a cashier_process report
        // carrying the package, sdk_type native and a non-empty uuid. Their process numbers must
        // come in the order 30, 6, 13.
        List<Integer> steps = new ArrayList<>();
        for (String[] request : store.service.requests) {
            JSONObject report = new JSONObject(request[1]);
            assertEquals("cashier_process", request[0]);
            assertEquals(activity.getPackageName(), report.getString("packageName"));
            assertEquals("native", report.getString("sdk_type"));
            assertFalse(report.getString("uuid").isEmpty());
            steps.add(report.getInt("process"));
        }
        assertEquals(Arrays.asList(30, 6, 13), steps);
    }
}
