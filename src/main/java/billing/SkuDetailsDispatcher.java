package billing;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import app.floatball.FloatBallManager;
import app.floatball.FloatConfig;

/**
 * SkuDetails 回调分发器
 */
public final class SkuDetailsDispatcher implements Runnable {

    public final BillingClient client;
    public final SkuDetailsResponseListener listener;
    public final BillingResult result;
    public final List skuDetails;

    public SkuDetailsDispatcher(BillingClient client, SkuDetailsResponseListener listener, BillingResult result, List skuDetails) {
        this.client = client;
        this.listener = listener;
        this.result = result;
        this.skuDetails = skuDetails;
    }

    /**
     * The listener is always called first. The pull-SKU popups are shown afterwards only when the
     * plugin exists, the next show is not skipped and a config is loaded.
     */
    @Override
    public void run() {
        listener.onSkuDetailsResponse(result, skuDetails);

        FloatBallManager manager = FloatBallManager.Holder.instance;
        if (!BillingClient.isPluginMissing(client) && !manager.skipNextShow) {
            FloatConfig floatConfig = manager.floatConfig;
            if (floatConfig != null) {
                manager.showFirstAvailable(floatConfig.pullSkuPopups);
            }
        }
    }
}
