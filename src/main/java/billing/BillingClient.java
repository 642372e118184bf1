/*
 * Central singleton that connects the app to an external payment service and falls back to a
 * web-page (H5) mode when that service cannot be bound. setContext must run first, because
 * binding, broadcasts and requests all use the stored application context. startConnection binds
 * the service; on connect it links a death watcher, reads the plugin version, asks the service for
 * configuration through ConfigLoadCallback and tells the state listener setup finished, while a
 * failed bind switches to H5 mode and still reports OK after a short delay. The static post
 * helpers and the shared mainHandler let the handler and adapter classes deliver results on the
 * main thread.
 */
package billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.billingclient.IBillingManager;
import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import config.ApiUrls;
import connection.ConnectionInfo;
import app.floatball.FloatBallManager;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;
import billing.util.ReportJsonBuilder;
import app.iap.web.IapWebView;

/**
 * @purpose : 接口实现入口
 */

public final class BillingClient {

    /**
     * INSTANCE is created once, by class initialisation, the first time getInstance reads it.
     */
    public static final class Holder {
        @SuppressLint("StaticFieldLeak")
        public static final BillingClient INSTANCE = new BillingClient();
    }

    public static BillingClient getInstance() {
        return Holder.INSTANCE;
    }

    public final String tag;

    public Context context;

    public BillingClientStateListener stateListener;

    /**
     * 2 after onServiceConnected, 0 after a disconnect or binder death; in native mode isReady
     * treats only 2 as connected. volatile, so writes made in binder callbacks are seen by callers
     * on other threads.
     */
    public volatile int connectionState;

    public IBillingManager billingService;

    public PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Set true only by onServiceFallback and false again by notifyDispatchMode on a service
     * connection; while true, isReady returns true whatever the service state.
     */
    public boolean h5Mode;
    public long lastLaunchTime = 0;
    /**
     * One builder reused by buildResult for every result; each call overwrites its code and
     * message before build.
     */
    public final BillingResult.Builder resultBuilder;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean floatViewEnabled;
    public WeakReference<Activity> activityRef;

    /**
     * Read from the service on connect and by refreshPluginVersion; it stays 0 until then, which
     * makes isPluginMissing true and isSubscriptionSupported false.
     */
    public int pluginVersion;
    /**
     * Filled by ConfigLoadCallback from the config reply; null until that reply arrives, and
     * isSubscriptionSupported returns false while it is null.
     */
    public List<String> supportedRegions;

    public int versionCode;
    public String versionName;  //开发者应用的版本名称
    /**
     * Created lazily by registerLocalReceiver and then reused; it unregisters itself on the first
     * broadcast it handles.
     */
    public PaymentResultReceiver paymentReceiver;

    public BillingClient() {
        tag = BillingClient.class.getSimpleName();
        resultBuilder = BillingResult.newBuilder();
    }

    /**
     * 支付结果广播接收
     */
    public final class PaymentResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reportCashierStep(31);
            Log.d(tag, "onReceive = ");
            // Unregistering first makes the receiver one-shot: each purchase flow calls
            // registerLocalReceiver again to hear its result.
            if (paymentReceiver != null) {
                LocalBroadcastManager.getInstance(BillingClient.this.context)
                        .unregisterReceiver(paymentReceiver);
            }
            if (purchasesUpdatedListener != null && intent != null) {
                List<Purchase> purchases = new ArrayList<>();
                // A missing code extra counts as PAYMENT_UNKNOWN; only an OK code reads the
                // purchases extra, and only its first element is parsed.
                int resultCode = intent.getIntExtra("code", BillingResponseCode.PAYMENT_UNKNOWN);
                if (resultCode == BillingResponseCode.OK) {
                    String buyResult = intent.getStringArrayExtra("purchases")[0];
                    // Invalid JSON leaves the list empty, so the listener still gets the code but
                    // no purchase.
                    if (!BillingJsonParser.isInvalidJson(buyResult)) {
                        purchases.add(BillingJsonParser.parsePurchase(buyResult));
                    }
                }
                String message = intent.getStringExtra("message");
                BillingResult billingResult = buildResult(resultCode, message);
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
                Log.d(tag, "callback finish ===== ");
            }
        }
    }

    /**
     * When the service process dies, clears the mode, service and state and rebinds at once; a
     * failed rebind falls back to H5 inside bindBillingService.
     */
    public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(tag, "DeathRecipient.binderDied");
            if (billingService != null) {
                billingService.asBinder().unlinkToDeath(deathRecipient, 0);
            }
            ConnectionInfo.INSTANCE.mode = "";
            billingService = null;
            connectionState = 0;
            bindBillingService();
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(tag, "onServiceConnected");
            billingService = IBillingManager.IBillingManagerStub.asInterface(service);
            connectionState = 2;
            // notifyDispatchMode reads pluginVersion before sendNetData asks for config, so
            // ConfigLoadCallback's isPluginMissing check sees the new version.
            notifyDispatchMode(service);
            sendNetData();
            if (stateListener != null) {
                stateListener.onBillingSetupFinished(buildResult(BillingResponseCode.OK, "service bind success"));
            }
            reportCashierStep(30);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(tag, "onServiceDisconnected");
            // No rebind and no listener call happen here; isReady stays false until a later
            // connection or H5 fallback.
            billingService = null;
            connectionState = 0;
        }
    };

    /**
     * Stores the application context so the singleton does not keep the caller's Activity; if the
     * package lookup fails, versionCode stays 0 and versionName null. An Activity argument also
     * turns on the float view.
     */
    public void setContext(@NonNull Context context) {
        this.context = context.getApplicationContext();
        ConnectionInfo.INSTANCE.packageName = this.context.getPackageName();
        try {
            PackageInfo appInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            if (appInfo != null) {
                versionCode = appInfo.versionCode;
                versionName = appInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(tag, "getDeveloperAppVersion exception :" + e.getMessage());
        }
        Log.d(tag, "setContext");
        if (context instanceof Activity) {
            enableFloatView((Activity) context);
        }
    }

    /**
     * h5Mode is cleared first; any exception, including a failed linkToDeath, leaves pluginVersion
     * at its previous value with only a log.
     */
    private void notifyDispatchMode(IBinder service) {
        Log.d(tag, "notifyDispatchMode");
        try {
            h5Mode = false;
            service.linkToDeath(deathRecipient, 0);
            pluginVersion = billingService.getPluginVersionCode();
            Log.d(tag, "pluginVersion = " + pluginVersion);
        } catch (Exception e) {
            Log.d(tag, "notifyDispatchMode fail = " + e.getMessage());
        }
    }

    /**
     * Reports OK although no service is bound; from here isReady returns true because h5Mode is
     * set.
     */
    private void onServiceFallback() {
        h5Mode = true;
        if (stateListener != null) {
            stateListener.onBillingSetupFinished(buildResult(BillingResponseCode.OK, "service bind success"));
        }
    }

    /**
     * 加载指定网页
     */
    private void loadFallbackPage() {
        new IapWebView(context).loadUrl(ApiUrls.messageUrl);
    }

    /**
     * True when the plugin version is below 113 or no Activity was recorded; for example
     * pluginVersion 0 before any connection gives true.
     */
    public static boolean isPluginMissing(BillingClient billingClient) {
        return billingClient.pluginVersion < 113 || billingClient.activityRef == null;
    }

    /**
     * Each static post helper wraps its arguments in a task and queues it on the client's
     * mainHandler, so listeners run on the main thread.
     */
    public static void postSkuDetails(BillingClient billingClient, SkuDetailsResponseListener listener, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        billingClient.mainHandler.post(new SkuDetailsDispatcher(billingClient, listener, billingResult, skuDetailsList));
    }

    public static void postPurchases(BillingClient billingClient, PurchasesResponseListener listener, BillingResult billingResult, List<Purchase> purchases) {
        billingClient.mainHandler.post(new PurchasesPostTask(listener, billingResult, purchases));
    }

    public static void postAcknowledge(BillingClient billingClient, AcknowledgePurchaseResponseListener listener, BillingResult billingResult) {
        billingClient.mainHandler.post(new AcknowledgePostTask(listener, billingResult));
    }

    public static void postConsume(BillingClient billingClient, ConsumeResponseListener listener, BillingResult billingResult, String purchaseToken) {
        billingClient.mainHandler.post(new ConsumePostTask(listener, billingResult, purchaseToken));
    }

    public void setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The listener is stored even when already ready, so a later rebind after binder death reports
     * to it as well.
     */
    public void startConnection(@NonNull final BillingClientStateListener listener) {
        Log.d(tag, "startConnection");
        stateListener = listener;
        if (isReady()) {
            // The ready case still answers later on the main thread rather than inside this call.
            mainHandler.post(() -> listener.onBillingSetupFinished(buildResult(BillingResponseCode.OK, "Service connection is valid. No need to reConnect")));
            return;
        }
        // Cleared here so bindBillingService can set it to native or h5.
        ConnectionInfo.INSTANCE.mode = "";
        bindBillingService();
    }

    public void bindBillingService() {
        try {
            Intent intent = createBindIntent();
            // BIND_AUTO_CREATE starts the service if needed; a true return only means the bind was
            // accepted, and readiness waits for onServiceConnected.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.d(tag, "bind service success");
                ConnectionInfo.INSTANCE.mode = "native";
            } else {
                Log.d(tag, "bind service fail");
                fallbackToH5();
            }
        } catch (Exception e) {
            Log.d(tag, "bind service exception = " + e.getMessage());
            fallbackToH5();
        }
    }

    /**
     * Targets the preferred store package when it is enabled or in its default state, otherwise a
     * second package; the choice is also recorded in ConnectionInfo.servicePackage.
     */
    public Intent createBindIntent() {
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.global.payment.BIND_SERVICE");

        final String PACKAGE_NAME = "com.xiaomi.mipicks";
        boolean isPreferredStoreEnabled = false;

        if (context != null && !BillingHelper.anyBlank(PACKAGE_NAME)) {
            try {
                int enableState =
                        context.getPackageManager().getApplicationEnabledSetting(PACKAGE_NAME);
                Log.d("a", "enableState = " + enableState);
                // Enabled means ENABLED or DEFAULT; DISABLED, DISABLED_USER and the other states
                // select the second package.
                isPreferredStoreEnabled =
                        !(enableState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                                enableState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            } catch (IllegalArgumentException e) {
                // getApplicationEnabledSetting throws IllegalArgumentException for a package that
                // is not installed, which also selects the second package.
                Log.d("a", "enableState.exception = " + e.getMessage());
                isPreferredStoreEnabled = false;
            }
        } else {
            Log.d("a", "checkApplicationEnabled params is empty");
        }

        if (isPreferredStoreEnabled) {
            Log.d(tag, "bind get apps");
            intent.setPackage("com.xiaomi.mipicks");
            ConnectionInfo.INSTANCE.servicePackage = "com.xiaomi.mipicks";
        } else {
            Log.d(tag, "bind discover");
            intent.setPackage("com.xiaomi.discover");
            ConnectionInfo.INSTANCE.servicePackage = "com.xiaomi.discover";
        }
        return intent;
    }

    /**
     * 绑定失败时切换为h5模式
     */
    public void fallbackToH5() {
        // loadFallbackPage runs first and onServiceFallback 300 ms later, so h5Mode and the OK
        // setup callback come after the page load has begun.
        ConnectionInfo.INSTANCE.mode = "h5";
        mainHandler.post(this::loadFallbackPage);
        mainHandler.postDelayed(this::onServiceFallback, 300);
    }

    public BillingResult getServiceUnavailableResult() {
        return buildResult(BillingResponseCode.SERVICE_DISCONNECTED,
                "Service is unavailable, connect to service first");
    }

    public BillingResult buildResult(int responseCode, String debugMessage) {
        return resultBuilder.setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * && binds tighter than ||: ready in H5 mode, or when billingService and resultBuilder are
     * non-null and connectionState is 2.
     */
    public boolean isReady() {
        return h5Mode || !BillingHelper.anyNull(billingService, resultBuilder)
                && connectionState == 2;
    }

    public void enableFloatView(Activity activity) {
        Log.d(tag, "enableFloatView");
        // Only the first Activity is used; later calls return here, so activityRef keeps pointing
        // at it.
        if (floatViewEnabled) {
            return;
        }
        floatViewEnabled = true;
        activityRef = new WeakReference<>(activity);
        Activity tempActivity = activityRef.get();
        if (tempActivity != null) {
            // Lifecycle callbacks go on the Application, paired with that first Activity.
            tempActivity.getApplication()
                    .registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this, tempActivity));
        }
    }

    public void dismissFloatView() {
        // Same gate that ConfigLoadCallback uses before attaching the float ball.
        if (isPluginMissing(this)) {
            return;
        }
        FloatBallManager.Holder.instance.dismissAll();
    }

    public boolean isSubscriptionSupported() {
        Log.d(tag, "supportSubscription");
        // Not ready, H5 mode, a plugin below 121 or no region list yet each return false before
        // any property is read.
        if (!isReady() || h5Mode || pluginVersion < 121 || supportedRegions == null) {
            return false;
        }
        // The system region property wins; if empty, the default locale's country is used, then
        // upper-cased to match the list, so "in" becomes "IN".
        String currentRegion = DeviceInfo.getSystemProperty("ro.miui.region");
        if (TextUtils.isEmpty(currentRegion)) {
            currentRegion = Locale.getDefault().getCountry();
        }
        currentRegion = currentRegion.toUpperCase();
        Log.d(tag, "supportSubscription：current device region " + currentRegion);
        return supportedRegions.contains(currentRegion);
    }

    public boolean isSubscriptionUnsupported(String skuType) {
        // Only "subs" and "all" need the feature; any other type, null included, returns false.
        boolean needSubsFeature = TextUtils.equals("subs", skuType)
                || TextUtils.equals("all", skuType);
        return needSubsFeature && !isSubscriptionSupported();
    }

    public void showPaymentDialog() {
        Log.d(tag, "showPaymentDialog = ");
        if (purchasesUpdatedListener == null) {
            return;
        }
        // Sends PAYMENT_SHOW_DIALOG with no purchases on the main thread; with no listener set,
        // nothing is sent.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(buildResult(
                        BillingResponseCode.PAYMENT_SHOW_DIALOG, "show payment dialog"),
                        Collections.emptyList());
            }
        });
    }

    /**
     * Registers for the local payment-result broadcast; each purchase needs this because the
     * receiver unregisters after one message.
     */
    public void registerLocalReceiver() {
        if (paymentReceiver == null) {
            paymentReceiver = new PaymentResultReceiver();
        }
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(paymentReceiver, new IntentFilter("com.xiaomi.launch.billing.local.broad.action"));
    }

    /**
     * Sends a numbered progress step as a cashier_process request through sendRequest.
     */
    public void reportCashierStep(int cashierStep) {
        sendRequest("cashier_process",
                ReportJsonBuilder.buildReportInfo(cashierStep));
    }

    /**
     * Asks the bound service to fetch the config at ApiUrls.loadConfigPath; the answer arrives
     * later in ConfigLoadCallback, and a failed call only logs.
     */
    private void sendNetData() {
        String loadConfigUrl = ApiUrls.loadConfigPath;
        ConfigLoadCallback configLoadCallback =
                new ConfigLoadCallback(this);
        try {
            billingService.queryDeviceInfo(loadConfigUrl, configLoadCallback);
        } catch (Exception e) {
            Log.d(tag, "sendNetData fail = " + e.getMessage());
        }
    }

    /**
     * Tells the service which app is paying, before the purchase activity starts.
     */
    public void sendDeveloperInfo() {
        JSONObject developerInfo = new JSONObject();
        try {
            // A failing put leaves the remaining fields out, but the request is still sent.
            developerInfo.put("packageName", context.getPackageName());
            developerInfo.put("versionName", versionName);
            developerInfo.put("versionCode", versionCode);
        } catch (Exception e) {
            Log.d(tag, "sendDeveloperInfo fail = " + e.getMessage());
        }
        sendRequest("developer_info", developerInfo);
    }

    public void refreshPluginVersion() {
        // Without a bound service the last known version stays.
        try {
            if (billingService != null) {
                pluginVersion = billingService.getPluginVersionCode();
            }
        } catch (Exception e) {
            Log.d(tag, "refreshPluginVersion fail = " + e.getMessage());
        }
    }

    /**
     * Adds the device uuid to the caller's JSON object, changing it, before handing it to the
     * service; synchronized, so one request is built and sent at a time. Any exception, including
     * a null billingService in H5 mode, is swallowed.
     */
    public synchronized void sendRequest(String feature, JSONObject jsonObject) {
        try {
            jsonObject.put("uuid", DeviceInfo.getDeviceUuid(context));
            billingService.sendDeveloperInfo(feature, jsonObject.toString());
        } catch (Exception e) {
        }
    }
}
