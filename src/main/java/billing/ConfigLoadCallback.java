/*
 * Handles the configuration reply that sendNetData requested. The raw JSON first goes to the float
 * ball when isPluginMissing is false, then the subscribeRegionList entries are stored as the
 * client's supportedRegions, which isSubscriptionSupported matches against.
 */
package billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.billingclient.IBillingResultCallback;

import app.floatball.FloatBallManager;

/**
 * 配置加载
 */
public final class ConfigLoadCallback extends IBillingResultCallback.IBillingResultCallbackStub {

    public final BillingClient billingClient;

    public ConfigLoadCallback(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void onResponse(String jsonStr) {
        Log.d(billingClient.tag, "loadConfig：originalJson = " + jsonStr);
        if (!BillingClient.isPluginMissing(billingClient)) {
            FloatBallManager.Holder.instance.attachActivity(billingClient.activityRef, jsonStr);
        }

        List<String> regions;
        // An invalid reply gives an empty list; a parse error keeps whatever entries were read
        // before it. Either way supportedRegions ends non-null.
        if (BillingJsonParser.isInvalidJson(jsonStr)) {
            regions = Collections.emptyList();
        } else {
            regions = new ArrayList<>();
            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONArray array = json.optJSONArray("subscribeRegionList");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        regions.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.d("w", "parseSupportSubscribeRegionList fail ： " + e.getMessage());
            }
        }
        billingClient.supportedRegions = regions;
    }

    @Override
    public void onResult(int code, String message) {
        // Errors are only logged; supportedRegions keeps its previous value, null if no reply
        // succeeded.
        Log.d(billingClient.tag, message);
    }
}
