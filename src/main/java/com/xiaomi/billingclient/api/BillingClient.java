/*
 * Gives apps the public billing API as a thin front over a single shared billing.BillingClient
 * reached through Holder.INSTANCE. Setup calls newBuilder, which stores the context on that shared
 * object, then setListener and build, which hand over the purchases listener, then
 * startConnection. The request methods are gated on isReady. Each request then takes one of three
 * paths: an immediate not-ready result, an H5BillingBridge call with an adapter when h5Mode is
 * set, or a call on the billingService binder with a handler that receives the service's answer.
 * Because all state lives in the shared object, every BillingClient instance shares one
 * connection, context and listener.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;

import billing.AcknowledgeAdapter;
import billing.AcknowledgeHandler;
import billing.ConsumeAdapter;
import billing.ConsumeHandler;
import billing.H5BillingBridge;
import billing.ProxyPaymentCallback;
import billing.PurchasesQueryAdapter;
import billing.PurchasesQueryHandler;
import billing.SkuDetailsDispatcher;
import billing.SkuQueryAdapter;
import billing.SkuQueryHandler;
import billing.WebPaymentCallback;

import billing.util.BillingHelper;

import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;

public class BillingClient {

    /**
     * Writes the listener into the shared object, so building a second client replaces the first
     * one's listener. A builder that never had setListener called passes null.
     */
    private BillingClient(Builder builder) {
        billing.BillingClient.Holder.INSTANCE.setPurchasesUpdatedListener(builder.purchasesUpdatedListener);
    }

    public static Builder newBuilder(@NonNull Activity activity) {
        // The context is stored on the shared object before any builder exists, so calling
        // newBuilder again replaces it for every client.
        billing.BillingClient.Holder.INSTANCE.setContext(activity);
        return new Builder();
    }

    @Deprecated
    public static Builder newBuilder(@NonNull Context context) {
        billing.BillingClient.Holder.INSTANCE.setContext(context);
        return new Builder();
    }

    @Deprecated
    public void setScreenOrientation(@IntegerRes int orientation) {
    }

    public void startConnection(@NonNull BillingClientStateListener clientStateListener) {
        // The request methods below check isReady, so they return the not-ready result until the
        // shared object's connection is up.
        billing.BillingClient.Holder.INSTANCE.startConnection(clientStateListener);
    }

    public boolean isReady() {
        return billing.BillingClient.Holder.INSTANCE.isReady();
    }

    public boolean supportSubscription() {
        return billing.BillingClient.Holder.INSTANCE.isSubscriptionSupported();
    }

    public void endConnection() {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        // h5Mode is cleared on every call, even when nothing gets unbound, so later requests stop
        // taking the H5 bridge path.
        client.h5Mode = false;
        // Unbinding happens only when context and serviceConnection are both set and the client
        // reports ready. Otherwise billingService and connectionState are left as they were.
        if (!BillingHelper.anyNull(client.context, client.serviceConnection) && client.isReady()) {
            Log.d(client.tag, "endConnection");
            client.context.unbindService(client.serviceConnection);
            client.billingService = null;
            client.connectionState = 0;
        }
    }

    public void querySkuDetailsAsync(@NonNull SkuDetailsParams skuDetailsParams,
                                     @NonNull SkuDetailsResponseListener skuDetailsResponseListener) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        // Holding the shared object's monitor serialises this dispatch with queryPurchasesAsync
        // and with any other code synchronised on the same object.
        synchronized (client) {
            if (!client.isReady()) {
                // When not ready, the listener is called at once on the calling thread with the
                // service-unavailable result and an empty, immutable list.
                skuDetailsResponseListener.onSkuDetailsResponse(client.getServiceUnavailableResult(), Collections.emptyList());
            } else {
                Log.d(client.tag, "querySkuDetailsAsync");
                if (client.h5Mode) {
                    H5BillingBridge.querySkuDetailsH5(client.context, skuDetailsParams.getSkuType(), skuDetailsParams.getSkuList(),
                            new SkuQueryAdapter(client, skuDetailsResponseListener));
                } else {
                    try {
                        // Step 6 is reported before the subscription check, so it is passed even
                        // when the query is then refused.
                        client.reportCashierStep(6);
                        String skuType = skuDetailsParams.getSkuType();
                        // Only the binder path checks subscription support. The H5 path above
                        // sends any sku type as it is.
                        if (client.isSubscriptionUnsupported(skuType)) {
                            Log.d(client.tag, "no support subscription billing");
                            BillingResult result = client.buildResult(BillingResponseCode.FEATURE_NOT_SUPPORTED,
                                    "Current client or device`s region doesn't support subscriptions.");
                            // The refusal is posted to mainHandler, so the listener runs later on
                            // that handler's thread rather than inside this call.
                            client.mainHandler.post(new SkuDetailsDispatcher(client, skuDetailsResponseListener, result,
                                    Collections.emptyList()));
                        } else {
                            // SkuQueryHandler must be an IBillingResultCallbackStub, because the
                            // proxy casts the callback before sending it.
                            client.billingService.querySkuDetails(skuType, skuDetailsParams.getSkuList(),
                                    new SkuQueryHandler(client, skuDetailsResponseListener));
                        }
                    } catch (Exception e) {
                        // A failure such as a RemoteException from the service is only logged, and
                        // the listener is never called on this path.
                        Log.d(client.tag, "querySkuDetailsAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams billingFlowParams) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        BillingResult result;
        if (!client.isReady()) {
            result = client.getServiceUnavailableResult();
        } else {
            Log.d(client.tag, "launchBillingFlow");
            SkuDetails skuDetails = billingFlowParams.getSkuDetails();
            long currentTimeMillis = System.currentTimeMillis();
            long interval = currentTimeMillis - client.lastLaunchTime;
            Log.d(client.tag, "launchBillingFlow.interval = " + interval);
            // Requests within 1.5 s of the last accepted launch are ignored
            boolean tooFast;
            if (interval < 1500L) {
                tooFast = true;
            } else {
                // lastLaunchTime moves only when a launch passes the interval check. For example,
                // if a launch is accepted at 10000 ms, a call at 11000 gives interval 1000 and is
                // rejected with lastLaunchTime left at 10000, while a call at 11600 gives 1600 and
                // is accepted. The time is recorded before the H5 and subscription checks, so a
                // call refused for subscriptions still restarts the window.
                client.lastLaunchTime = currentTimeMillis;
                tooFast = false;
            }
            if (tooFast) {
                result = client.buildResult(BillingResponseCode.ERROR, "launch billing too fast, ignore this request");
            } else if (client.h5Mode) {
                H5BillingBridge.launchBillingFlowH5(activity, skuDetails.getSku(), billingFlowParams.getObfuscatedAccountId(),
                        billingFlowParams.getObfuscatedProfileId(), billingFlowParams.getWebHookUrl(),
                        new WebPaymentCallback(client, activity));
                result = client.buildResult(BillingResponseCode.OK, "launch billing success");
            } else if (client.isSubscriptionUnsupported(billingFlowParams.getSkuDetails().getType())) {
                result = client.buildResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Current client or device`s region doesn't support subscriptions.");
            } else {
                // Older plugins take the purchase over the service, newer ones through ProxyBillingActivity
                if (client.pluginVersion < 113) {
                    Log.d(client.tag, "launchPaymentFlow = ");
                    try {
                        client.reportCashierStep(7);
                        client.billingService.enableFloatView(billingFlowParams.getWebHookUrl());
                        client.billingService.launchPurchaseFlow(billingFlowParams.getSkuDetails().getSku(),
                                billingFlowParams.getObfuscatedAccountId(), billingFlowParams.getObfuscatedProfileId(),
                                new ProxyPaymentCallback(client, activity));
                    } catch (Exception e) {
                        // If either service call throws, step 17 is reported and the method still
                        // falls through to the OK result below.
                        client.reportCashierStep(17);
                    }
                } else {
                    Log.d(client.tag, "startLaunchPayment = ");
                    client.reportCashierStep(8);
                    client.registerLocalReceiver();
                    client.sendDeveloperInfo();
                    // The extras put on this intent and its bundle are the only data
                    // ProxyBillingActivity receives from here, so renaming a key changes what it
                    // can read.
                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                    intent.putExtra("packageName", activity.getPackageName());
                    intent.putExtra("skuType", billingFlowParams.getSkuDetails().getType());
                    Bundle bundle = new Bundle();
                    bundle.putString("devVersionName", client.versionName);
                    bundle.putInt("devVersionCode", client.versionCode);
                    bundle.putString("sku", billingFlowParams.getSkuDetails().getSku());
                    // The upgrade fields are added only when subscription update params exist.
                    // Otherwise the keys are absent, and reading them gives the Bundle defaults of
                    // null and 0.
                    if (billingFlowParams.getSubscriptionUpdateParams() != null) {
                        bundle.putString("oldPurchaseToken",
                                billingFlowParams.getSubscriptionUpdateParams().getOldPurchaseToken());
                        bundle.putInt("subscriptionReplaceMode",
                                billingFlowParams.getSubscriptionUpdateParams().getSubscriptionReplacementMode());
                    }
                    bundle.putBoolean("isOfferPersonalized", billingFlowParams.isOfferPersonalized());
                    bundle.putString("offerToken", billingFlowParams.getOfferToken());
                    bundle.putString("obfuscatedAccountId", billingFlowParams.getObfuscatedAccountId());
                    bundle.putString("obfuscatedProfileId", billingFlowParams.getObfuscatedProfileId());
                    bundle.putString("webhook", billingFlowParams.getWebHookUrl());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
                // OK here means the flow was handed off, not that a purchase succeeded.
                result = client.buildResult(BillingResponseCode.OK, "launch billing success");
            }
        }
        return result;
    }

    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener purchasesResponseListener) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        synchronized (client) {
            if (!client.isReady()) {
                purchasesResponseListener.onQueryPurchasesResponse(client.getServiceUnavailableResult(), Collections.emptyList());
            } else {
                Log.d(client.tag, "queryPurchasesAsync = ");
                if (client.h5Mode) {
                    H5BillingBridge.queryPurchasesH5(client.context, skuType, new PurchasesQueryAdapter(client, purchasesResponseListener));
                } else {
                    try {
                        // Step 9 marks the purchases query. Unlike querySkuDetailsAsync, there is
                        // no subscription-support check here, so any skuType, SkuType.ALL
                        // included, goes straight to the service.
                        client.reportCashierStep(9);
                        client.billingService.queryPurchases(skuType, new PurchasesQueryHandler(client, purchasesResponseListener));
                    } catch (Exception e) {
                        // Failures are only logged, and the listener is not called.
                        Log.d(client.tag, "queryPurchasesAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    public void acknowledgePurchase(@NonNull String purchaseToken, @NonNull AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        // Runs without the monitor lock that the two query methods take on the shared object.
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        if (!client.isReady()) {
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(client.getServiceUnavailableResult());
        } else {
            Log.d(client.tag, "acknowledgePurchase = ");
            if (client.h5Mode) {
                H5BillingBridge.acknowledgePurchaseH5(client.context, purchaseToken, new AcknowledgeAdapter(client, acknowledgePurchaseResponseListener));
            } else {
                try {
                    client.reportCashierStep(10);
                    // AcknowledgeHandler must be an IBillingResultCallbackStub, because the proxy
                    // casts the callback before sending it.
                    client.billingService.acknowledgePurchase(purchaseToken, new AcknowledgeHandler(client, acknowledgePurchaseResponseListener));
                } catch (Exception e) {
                    // On an exception the listener is never called; only a log line results.
                    Log.d(client.tag, new StringBuilder("acknowledgePurchase exception :").append(e.getMessage()).toString());
                }
            }
        }
    }

    public void consumeAsync(@NonNull String purchaseToken, @NonNull ConsumeResponseListener consumeResponseListener) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        if (!client.isReady()) {
            // The not-connected reply carries an empty token rather than the one passed in. The
            // other paths hand purchaseToken to the adapter or handler.
            consumeResponseListener.onConsumeResponse(client.getServiceUnavailableResult(), "");
        } else {
            Log.d(client.tag, "consumePurchase = ");
            if (client.h5Mode) {
                H5BillingBridge.consumePurchaseH5(client.context, purchaseToken, new ConsumeAdapter(client, consumeResponseListener, purchaseToken));
            } else {
                try {
                    client.reportCashierStep(11);
                    // The token goes to ConsumeHandler as well as to the service, so the handler
                    // holds the token that was sent for consumption.
                    client.billingService.consumePurchase(purchaseToken, new ConsumeHandler(client, consumeResponseListener, purchaseToken));
                } catch (Exception e) {
                    Log.d(client.tag, new StringBuilder("consumePurchase exception :").append(e.getMessage()).toString());
                }
            }
        }
    }

    @Deprecated
    public void enableFloatView(@NonNull Activity activity) {
        billing.BillingClient.Holder.INSTANCE.enableFloatView(activity);
    }

    @Deprecated
    public void dismissFloatView() {
        billing.BillingClient.Holder.INSTANCE.dismissFloatView();
    }

    public void linkedSubsList(@NonNull Activity activity, @IntegerRes int requestCode, String reserveData) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        // The version is refreshed first so that the log line below reports the current plugin
        // version when the intent cannot be resolved.
        client.refreshPluginVersion();
        Intent intent = BillingHelper.buildAppIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST",
                "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST_DISCOVER");
        // If no activity handles the intent, only a log line results and nothing is started for
        // requestCode.
        if (!BillingHelper.canResolveIntent(activity, intent)) {
            Log.d(client.tag,
                    new StringBuilder("Current client doesn't support subscriptions.PluginVersionCode = ")
                            .append(client.pluginVersion).toString());
        } else {
            intent.putExtra("flag", "billingClient");
            Bundle bundle = new Bundle();
            bundle.putString("packageName", activity.getPackageName());
            bundle.putString("reserve_data", reserveData);
            intent.putExtras(bundle);
            // The outcome arrives in the activity's onActivityResult under requestCode.
            // reserveData may be null, in which case the key is stored with a null value.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void linkedSubsDetail(@NonNull Activity activity, @IntegerRes int requestCode, @NonNull String purchaseToken, String reserveData) {
        billing.BillingClient client = billing.BillingClient.Holder.INSTANCE;
        // A blank token stops here with only a log line; no activity is started and nothing comes
        // back under requestCode.
        if (BillingHelper.anyBlank(purchaseToken)) {
            Log.d(client.tag, "purchaseToken is empty");
        } else {
            // Refreshed only after the token check, so a blank token skips the refresh as well.
            client.refreshPluginVersion();
            Intent intent = BillingHelper.buildAppIntent("com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL",
                    "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL_DISCOVER");
            if (!BillingHelper.canResolveIntent(activity, intent)) {
                Log.d(client.tag,
                        new StringBuilder("Current client doesn't support subscriptions.PluginVersionCode = ")
                                .append(client.pluginVersion).toString());
            } else {
                intent.putExtra("flag", "billingClient");
                Bundle bundle = new Bundle();
                bundle.putString("packageName", activity.getPackageName());
                bundle.putString("purchaseToken", purchaseToken);
                bundle.putString("reserve_data", reserveData);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * With source retention the annotation only guides tooling, and code compares the int
     * constants themselves. The fifteen values run from -4 to 10 with no gaps or repeats, so each
     * value maps to one name.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int FEATURE_NOT_SUPPORTED = -2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int ITEM_UNAVAILABLE = 4;
        int NET_NOT_WORK = -4;
        int OK = 0;
        int PAYMENT_SHOW_DIALOG = 10;
        int PAYMENT_UNKNOWN = 9;
        int SERVICE_TIMEOUT = -3;
        int SERVICE_UNAVAILABLE = 2;
        int SERVICE_DISCONNECTED = -1;
        int USER_CANCELED = 1;
    }

    @Deprecated
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationType {
        int LANDSCAPE = 0;
        int PORTRAIT = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        @NonNull
        String ALL = "all";
        @NonNull
        String INAPP = "inapp";
        @NonNull
        String SUBS = "subs";
    }

    /**
     * The constructor is private, so newBuilder is the only way to get one. The builder carries
     * just the purchases listener into the client constructor.
     */
    public static final class Builder {

        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {
        }

        public Builder setListener(@NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        public BillingClient build() {
            // Each build makes a new front object, but the listener is stored in the shared
            // object, so the last build's listener wins.
            return new BillingClient(this);
        }
    }
}
