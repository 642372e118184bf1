/*
 * Runs the floating ball and its popups end to end under Robolectric, driven by the JSON device
 * config that a fake StoreApp's service returns. Each test installs the store, connects a
 * BillingClient so the config is fetched and shown, then acts on the singleton views (ball, web
 * panel, coupon, image and toast popups) and checks what is attached, loaded and reported. The
 * store's recorded requests act as the log of popup exposures and ends, so shown() and ids() give
 * the order in which popups really appeared. The singleton holders are read directly, and idle()
 * or idleFor() follows each step whose effects are checked next.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUiAutomation;

import app.floatball.FloatBallManager;
import app.floatball.FloatConfig;
import app.iap.web.IapJsBridge;
import billing.util.PrefsHelper;
import cashier.popup.CouponWindowManager;
import cashier.popup.FloatBallController;
import cashier.popup.FloatBallView;
import cashier.popup.ImagePopupManager;
import cashier.popup.ToastPopupManager;
import cashier.popup.WebPopupManager;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.floating.WebActivity;

import store.StoreApp;

public class FloatViewTest extends BillingTestBase {

    private StoreApp store;
    private BillingClient client;
    /**
     * The same singleton the code under test uses, read for its flags such as suspended, the
     * per-type showing flags, pendingQueue, skipNextShow, changeReceiver and floatConfig.
     */
    private final FloatBallManager manager = FloatBallManager.Holder.instance;

    /** The float-view config the store sends: a ball, start-game and connect-delay popups. */
    private static JSONObject config(JSONObject ball, JSONObject... startGame) throws Exception {
        // putOpt drops the floatingBall key when ball is null, so null gives a config with no
        // ball. The varargs become the startGamePopup array, which is empty when none are passed,
        // and callers add connectDelayPopup or pullSkuPopup themselves.
        return new JSONObject().put("subscribeRegionList", new JSONArray()).putOpt("floatingBall", ball)
                .put("startGamePopup", new JSONArray(Arrays.asList(startGame)));
    }

    /** A popup: type 1 coupon, 2 image, 3 toast; showType 1 once ever, 2 once a day, 3 once a game. */
    private static JSONObject popup(String id, int type, int showType) throws Exception {
        // Every URL is built from the id, so a test can tell popups apart by the URL a web view
        // last loaded. Callers chain extra keys such as dismissTime, jumpType, jumpUrl or
        // delayTime onto the returned object.
        return new JSONObject().put("id", id).put("popupType", type).put("popFrequency", showType)
                .put("popupUrl", "https://billing.example/coupon/" + id)
                .put("portraitImage", "https://img.example/" + id + ".png")
                .put("landscapeImage", "https://img.example/" + id + "-land.png")
                .put("toastImage", "https://img.example/" + id + "-toast.png");
    }

    /**
     * Installs a fresh store, sets the config string its service returns, then builds and connects
     * a client with an empty setup listener. The final idle lets the connection and the float
     * views that the config asks for settle before any assertion runs.
     */
    private void connect(JSONObject config) {
        store = StoreApp.install(activity.getApplication());
        store.service.deviceConfig = config.toString();
        client = BillingClient.newBuilder(activity).build();
        client.startConnection(result -> { });
        idle();
    }

    /**
     * Restarts the same client so the store's current deviceConfig is fetched again. Tests change
     * that config between calls, or check which frequency records survive a new connection.
     */
    private void reconnect() {
        client.endConnection();
        client.startConnection(result -> { });
        idle();
    }

    /** The ids of the popups whose exposure reached the store, in order. */
    private List<String> shown() throws Exception {
        return ids("cashier_page_exposure");
    }

    /**
     * Each recorded request holds the event name at index 0 and its JSON payload at index 1. Ids
     * are kept in recording order so assertions can check the sequence.
     */
    private List<String> ids(String event) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String[] request : store.service.requests) {
            if (request[0].equals(event)) {
                ids.add(new JSONObject(request[1]).getString("cashier_card_id"));
            }
        }
        return ids;
    }

    private static void closeToast() {
        // Dereferences toastView directly, so it throws if no toast is up; callers use it only
        // while one is showing.
        ToastPopupManager.InstanceHolder.instance.toastView.closeButton.performClick();
        idle();
    }

    @Test
    public void ballShowsAndATapOpensThePanelThatCloseAndBackHide() throws Exception {
        // The panel URL is already loaded into the panel's web view when the ball appears, before
        // any tap, as the first URL check shows.
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.9).put("y", 0.5)));
        FloatBallView ball = FloatBallController.Holder.instance.floatBallView;
        WebPopupManager panel = WebPopupManager.InstanceHolder.instance;

        assertTrue(ball.isAttachedToWindow());
        assertEquals("https://billing.example/panel", shadowOf(panel.webPanel.webView).getLastLoadedUrl());
        ball.ballView.performClick();
        idle();
        assertTrue(panel.webPanel.isAttachedToWindow());
        assertTrue(manager.suspended);
        // Opening the panel marks the manager suspended and calls onAppear in the page through a
        // javascript: URL.
        assertEquals("javascript:window.onAppear()", shadowOf(panel.webPanel.webView).getLastLoadedUrl());

        panel.webPanel.closeButton.performClick();
        assertFalse(panel.webPanel.isAttachedToWindow());
        ball.ballView.performClick();
        idle();
        // The back key is injected as a down and up pair. It must close the panel and clear
        // suspended without finishing the host activity.
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(panel.webPanel.isAttachedToWindow());
        assertFalse(manager.suspended);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void couponShowsItsPageAndClosesAfterItsDuration() throws Exception {
        // A dismissTime of 3000 makes the coupon close itself, and idleFor(3000) advances exactly
        // that far. After that the manager has dropped its view and cleared type1Showing.
        connect(config(null, popup("coupon", 1, 3).put("dismissTime", 3000)));
        CouponWindowManager coupons = CouponWindowManager.InstanceHolder.INSTANCE;

        assertTrue(coupons.couponView.isAttachedToWindow());
        assertEquals("https://billing.example/coupon/coupon", shadowOf(coupons.couponView.webView).getLastLoadedUrl());
        idleFor(3000);
        assertNull(coupons.couponView);
        assertFalse(manager.type1Showing);
    }

    @Test
    public void imagePopupShowsAndItsCloseButtonDismissesIt() throws Exception {
        connect(config(null, popup("image", 2, 3)));
        ImagePopupManager images = ImagePopupManager.InstanceHolder.instance;

        assertTrue(images.imagePopup.isAttachedToWindow());
        images.imagePopup.closeButton.performClick();
        assertNull(images.imagePopup);
        assertFalse(manager.type2Showing);
        // The exposure is reported when the image shows; the end event is checked after
        // dismissFloatView.
        assertEquals(Arrays.asList("image"), shown());
        client.dismissFloatView();
        assertEquals(Arrays.asList("image"), ids("cashier_page_end"));
    }

    @Test
    public void toastShowsAndItsCloseButtonDismissesIt() throws Exception {
        connect(config(null, popup("toast", 3, 3)));

        assertTrue(ToastPopupManager.InstanceHolder.instance.toastView.isAttachedToWindow());
        closeToast();
        assertNull(ToastPopupManager.InstanceHolder.instance.toastView);
        assertFalse(manager.type3Showing);
        assertEquals(Arrays.asList("toast"), shown());
        client.dismissFloatView();
        assertEquals(Arrays.asList("toast"), ids("cashier_page_end"));
    }

    /** Closes a popup before its display time is over; the next one of its type stays past that time. */
    private void closeBeforeItsTime(int type, Runnable close, Supplier<View> showing) throws Exception {
        // The first popup has a 3000 ms display time, and a second of the same type is queued as a
        // connect-delay popup. After the first is closed early, the next one must still be
        // attached 3000 ms later, so the first popup's pending timeout must not remove its
        // successor. close and showing are passed in so that each test can reach its own manager's
        // view.
        connect(config(null, popup("first", type, 3).put("dismissTime", 3000))
                .put("connectDelayPopup", new JSONArray().put(popup("next", type, 3))));
        close.run();
        idle();
        View next = showing.get();
        idleFor(3000);
        assertTrue(next.isAttachedToWindow());
    }

    @Test
    public void closedCouponsTimeLeavesTheNextCoupon() throws Exception {
        CouponWindowManager coupons = CouponWindowManager.InstanceHolder.INSTANCE;
        // The coupon is closed from the page side, through the bridge object registered as
        // IapJsKit on its web view.
        closeBeforeItsTime(1, () -> ((IapJsBridge) shadowOf(coupons.couponView.webView).getJavascriptInterface("IapJsKit")).close(),
                () -> coupons.couponView);
    }

    @Test
    public void closedImagesTimeLeavesTheNextImage() throws Exception {
        ImagePopupManager images = ImagePopupManager.InstanceHolder.instance;
        closeBeforeItsTime(2, () -> images.imagePopup.closeButton.performClick(), () -> images.imagePopup);
    }

    @Test
    public void closedToastsTimeLeavesTheNextToast() throws Exception {
        ToastPopupManager toasts = ToastPopupManager.InstanceHolder.instance;
        closeBeforeItsTime(3, () -> toasts.toastView.closeButton.performClick(), () -> toasts.toastView);
    }

    @Test
    public void popupsWaitInTurnUntilTheOneShowingIsDismissed() throws Exception {
        // Only one popup shows at a time. The image queued at connection waits in pendingQueue
        // until closeToast frees the slot, and then its exposure follows the toast's.
        connect(config(null, popup("first", 3, 3)).put("connectDelayPopup", new JSONArray().put(popup("second", 2, 3))));

        assertEquals(Arrays.asList("first"), shown());
        assertEquals(1, manager.pendingQueue.size());
        closeToast();
        assertEquals(Arrays.asList("first", "second"), shown());
        assertTrue(ImagePopupManager.InstanceHolder.instance.imagePopup.isAttachedToWindow());
    }

    @Test
    public void frequencyAllowsOnceEverOnceADayAndOnceAGame() throws Exception {
        // ever (once ever) and game (once a game) come at game start, and day (once a day) arrives
        // with the connection. Each toast is closed in turn, so all three show once. Across both
        // reconnects, game reappears exactly once while ever and day stay suppressed, which gives
        // ever, day, game, game.
        connect(config(null, popup("ever", 3, 1), popup("game", 3, 3))
                .put("connectDelayPopup", new JSONArray().put(popup("day", 3, 2))));
        closeToast();
        closeToast();
        reconnect();
        closeToast();
        reconnect();

        assertEquals(Arrays.asList("ever", "day", "game", "game"), shown());
    }

    @Test
    public void pullSkuPopupsShowWhenProductsArrive() throws Exception {
        // pullSkuPopup entries stay hidden after connecting and appear only once a SKU query
        // answers, as the empty check and the single later exposure show.
        connect(config(null).put("pullSkuPopup", new JSONArray().put(popup("pull", 3, 3))));
        assertTrue(shown().isEmpty());

        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("inapp").setSkusList(Arrays.asList("coins_100")).build(),
                (result, list) -> { });
        idle();

        assertEquals(Arrays.asList("pull"), shown());
    }

    @Test
    public void tappedImageOpensThePanelAtItsTarget() throws Exception {
        // jumpType 1 on an image makes a tap open the ball's panel at the popup's jumpUrl rather
        // than at the panel URL. The config includes a ball so that a panel exists.
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.1).put("y", 0.5),
                popup("image", 2, 3).put("jumpType", 1).put("jumpUrl", "https://billing.example/offer")));

        ImagePopupManager.InstanceHolder.instance.imagePopup.image.performClick();
        idle();

        WebPopupManager panel = WebPopupManager.InstanceHolder.instance;
        assertTrue(panel.webPanel.isAttachedToWindow());
        assertEquals("https://billing.example/offer", shadowOf(panel.webPanel.webView).getLastLoadedUrl());
    }

    @Test
    public void tappedToastOpensAWebPageThatPausesTheQueueUntilItCloses() throws Exception {
        // jumpType 2 makes a tapped toast start a WebActivity with the jumpUrl in extra_url. The
        // later image has delayTime 1000, yet it has still not shown after 1000 ms because the
        // open page holds the queue.
        connect(config(null, popup("toast", 3, 3).put("jumpType", 2).put("jumpUrl", "https://billing.example/news"))
                .put("connectDelayPopup", new JSONArray().put(popup("later", 2, 3).put("delayTime", 1000))));

        ToastPopupManager.InstanceHolder.instance.toastView.image.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://billing.example/news", page.getStringExtra("extra_url"));
        idleFor(1000);
        assertEquals(Arrays.asList("toast"), shown());

        // Runs the started intent as an activity through setup and then destroys it; only after
        // this does the held image show.
        Robolectric.buildActivity(WebActivity.class, page).setup().destroy();
        idle();
        assertEquals(Arrays.asList("toast", "later"), shown());
    }

    @Test
    public void queuedPopupWaitsForTheWebPageATappedToastOpens() throws Exception {
        connect(config(null, popup("toast", 3, 3).put("jumpType", 2).put("jumpUrl", "https://billing.example/news"))
                .put("connectDelayPopup", new JSONArray().put(popup("queued", 2, 3))));

        ToastPopupManager.InstanceHolder.instance.toastView.image.performClick();
        idle();
        // Right after the tap the queued image is neither shown nor reported, because the web page
        // the tap opened holds the queue.
        assertNull(ImagePopupManager.InstanceHolder.instance.imagePopup);
        assertEquals(Arrays.asList("toast"), shown());

        Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();
        idle();
        assertTrue(ImagePopupManager.InstanceHolder.instance.imagePopup.isAttachedToWindow());
        assertEquals(Arrays.asList("toast", "queued"), shown());
    }

    @Test
    public void panelAndCouponPagesCloseThemselvesOpenPagesAndStoreScreens() throws Exception {
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.1).put("y", 0.5),
                popup("coupon", 1, 3)));
        WebPopupManager panel = WebPopupManager.InstanceHolder.instance;
        FloatBallController.Holder.instance.floatBallView.ballView.performClick();
        idle();
        IapJsBridge panelPage = (IapJsBridge) shadowOf(panel.webPanel.webView).getJavascriptInterface("IapJsKit");
        IapJsBridge couponPage = (IapJsBridge) shadowOf(CouponWindowManager.InstanceHolder.INSTANCE.couponView.webView)
                .getJavascriptInterface("IapJsKit");

        // The panel's bridge opens a web page and starts a store screen; order-7 reaches that
        // screen as its userId extra. Then both pages close themselves through their own bridges.
        panelPage.openWebPage("https://billing.example/rules");
        panelPage.startClientAction("order-7", "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST", "0.8");
        panelPage.close();
        couponPage.close();
        idle();

        Intent storeScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals("order-7", storeScreen.getStringExtra("userId"));
        assertEquals(StoreApp.PACKAGE, storeScreen.getPackage());
        assertEquals("https://billing.example/rules", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_url"));
        assertFalse(panel.webPanel.isAttachedToWindow());
        assertNull(CouponWindowManager.InstanceHolder.INSTANCE.couponView);
    }

    @Test
    public void dismissFloatViewRemovesBallPanelAndPopups() throws Exception {
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.1).put("y", 0.5),
                popup("toast", 3, 3)));
        FloatBallView ball = FloatBallController.Holder.instance.floatBallView;

        // dismissFloatView tears everything down without an idle before the checks, and it also
        // clears the manager's changeReceiver.
        client.dismissFloatView();

        assertFalse(ball.isAttachedToWindow());
        assertNull(FloatBallController.Holder.instance.floatBallView);
        assertNull(WebPopupManager.InstanceHolder.instance.webPanel);
        assertNull(ToastPopupManager.InstanceHolder.instance.toastView);
        assertNull(manager.changeReceiver);
    }

    @Test
    public void destroyingTheTrackedActivityRemovesTheFloatViews() throws Exception {
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.1).put("y", 0.5)));

        // host controls the tracked activity. Destroying it must clear the ball and the activity
        // reference held by the internal billing client singleton.
        host.destroy();

        assertNull(FloatBallController.Holder.instance.floatBallView);
        assertNull(billing.BillingClient.Holder.INSTANCE.activityRef);
    }

    @Test
    public void rotationDismissesThePopupsAndMovesTheBallToTheEdge() throws Exception {
        connect(config(new JSONObject().put("panelUrl", "https://billing.example/panel").put("x", 0.5).put("y", 0.5),
                popup("toast", 3, 3)));
        FloatBallView ball = FloatBallController.Holder.instance.floatBallView;
        assertEquals(View.VISIBLE, ball.getFloatBallVisibility());

        // Switching to landscape, broadcasting the change and advancing 100 ms dismisses the
        // toast, sets skipNextShow, and replaces the ball with its edge bar.
        RuntimeEnvironment.setQualifiers("+land");
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idleFor(100);

        assertNull(ToastPopupManager.InstanceHolder.instance.toastView);
        assertTrue(manager.skipNextShow);
        assertEquals(View.GONE, ball.getFloatBallVisibility());
        assertEquals(View.VISIBLE, ball.getEdgeBarVisibility());
    }

    @Test
    public void emptyOrInvalidConfigShowsNothing() throws Exception {
        // An empty object, a malformed string and an empty string are fed in turn. None may create
        // a ball or queue popups, and the empty string leaves floatConfig null.
        connect(new JSONObject());
        store.service.deviceConfig = "{oops}";
        reconnect();
        assertNull(FloatBallController.Holder.instance.floatBallView);
        assertTrue(manager.pendingQueue.isEmpty());
        store.service.deviceConfig = "";
        reconnect();
        assertNull(manager.floatConfig);
        assertNull(FloatBallController.Holder.instance.floatBallView);
    }

    @Test
    public void shouldShowRecordsEachFrequency() {
        // shouldShow is called directly without connecting, so the activity reference is assigned
        // by hand first.
        manager.activityRef = new java.lang.ref.WeakReference<>(activity);
        FloatConfig.PopupItem ever = item("ever", 1);
        FloatConfig.PopupItem game = item("game", 3);

        // A passing check records the id, so a second call for the same item is refused.
        // removeOncePerGame clears only the per-game record, so game passes again, and showType 0
        // is refused.
        assertTrue(manager.shouldShow(ever));
        assertFalse(manager.shouldShow(ever));
        assertTrue(manager.shouldShow(game));
        assertFalse(manager.shouldShow(game));
        PrefsHelper.removeOncePerGame(activity);
        assertTrue(manager.shouldShow(game));
        assertFalse(manager.shouldShow(item("unknown", 0)));
    }

    @Test
    public void shouldShowPerDayAllowsAgainOnlyAfterADay() throws Exception {
        manager.activityRef = new java.lang.ref.WeakReference<>(activity);
        FloatConfig.PopupItem daily = item("daily", 2);

        assertTrue(manager.shouldShowPerDay(daily));
        assertFalse(manager.shouldShowPerDay(daily));
        // 2 × 86400000 ms puts the stored show time two days back, which makes the daily item
        // eligible again.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        PrefsHelper.putPref(activity, "once_per_day", new JSONArray()
                .put(new JSONObject().put("popUpId", "daily").put("popUpTime", twoDaysAgo)).toString());
        assertTrue(manager.shouldShowPerDay(daily));
    }

    @Test
    public void showingAConfigPrunesStoredIdsNoLongerInItAndDaysPast() throws Exception {
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Seeds once_only with gone and kept, and once_per_day with a stale entry two days old.
        // The config lists only kept, so after connecting gone is pruned and the stale day entry
        // is dropped, leaving an empty array.
        PrefsHelper.putPref(activity, "once_only", new JSONArray().put("gone").put("kept").toString());
        PrefsHelper.putPref(activity, "once_per_day", new JSONArray()
                .put(new JSONObject().put("popUpId", "stale").put("popUpTime", twoDaysAgo)).toString());

        connect(config(null).put("pullSkuPopup", new JSONArray().put(popup("kept", 3, 1))));

        assertEquals("[\"kept\"]", PrefsHelper.getPref(activity, "once_only"));
        assertEquals("[]", PrefsHelper.getPref(activity, "once_per_day"));
    }

    /**
     * Builds a bare popup item that sets only id and showType, which is all the frequency checks
     * here are given.
     */
    private static FloatConfig.PopupItem item(String id, int showType) {
        FloatConfig.PopupItem item = new FloatConfig.PopupItem();
        item.id = id;
        item.showType = showType;
        return item;
    }
}
