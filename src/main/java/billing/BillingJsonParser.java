/*
 * Turns billing JSON strings into SkuDetails, Purchase and popup objects, and routes a generic
 * response envelope to a ResultCallback. Every method that takes a String first runs
 * isInvalidJson, a brace check, and on failure returns an empty result or reports failure. Fields
 * are read with opt getters, so absent keys become empty strings, 0 or false, while required
 * arrays use get getters and throw. parseSkuDetails hands each entry to parseOneTimePurchaseOffer
 * and parseSubscriptionOffers, and parsePurchases hands each entry to parsePurchase.
 */
package billing;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.floatball.FloatConfig;
import callback.ResultCallback;

// Json 解析器
public final class BillingJsonParser {

    /**
     * These are the wire field names shared by all the parsers. KEY_ID and KEY_PRICE are each read
     * in more than one shape: KEY_ID for sku ids and popup ids, KEY_PRICE for the sku price and
     * the pricing-phase formatted price. KEY_BASE_PLAN_ID maps to "planId", so renaming a constant
     * changes every place that reads it.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_DESC = "desc";
    private static final String KEY_DATA = "data";
    private static final String KEY_SKUS = "skus";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SKU = "sku";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PRICE = "price";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PRICE_REGION = "priceRegion";
    private static final String KEY_ORIGINAL_PRICE = "originalPrice";
    private static final String KEY_ORIGINAL_PRICE_AMOUNT_MICROS = "originalPriceAmountMicros";
    private static final String KEY_PRICE_AMOUNT_MICROS = "priceAmountMicros";
    private static final String KEY_PRICE_CURRENCY_CODE = "priceCurrencyCode";
    private static final String KEY_PURCHASES = "purchases";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String KEY_PURCHASE_STATE = "purchaseState";
    private static final String KEY_ACKNOWLEDGED = "acknowledged";
    private static final String KEY_PURCHASE_TIME = "purchaseTime";
    private static final String KEY_QUANTITY = "quantity";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_OBFUSCATED_ACCOUNT_ID = "obfuscatedAccountId";
    private static final String KEY_OBFUSCATED_PROFILE_ID = "obfuscatedProfileId";
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String KEY_AUTO_RENEWING = "autoRenewing";
    private static final String KEY_ONE_TIME_PURCHASE_OFFER_DETAILS = "oneTimePurchaseOfferDetails";
    private static final String KEY_OFFER_ID_TOKEN = "offerIdToken";
    private static final String KEY_FORMATTED_PRICE = "formattedPrice";
    private static final String KEY_POPUP_TYPE = "popupType";
    private static final String KEY_POPUP_URL = "popupUrl";
    private static final String KEY_JUMP_TYPE = "jumpType";
    private static final String KEY_JUMP_URL = "jumpUrl";
    private static final String KEY_LANDSCAPE_IMAGE = "landscapeImage";
    private static final String KEY_PORTRAIT_IMAGE = "portraitImage";
    private static final String KEY_TOAST_IMAGE = "toastImage";
    private static final String KEY_DELAY_TIME = "delayTime";
    private static final String KEY_DISMISS_TIME = "dismissTime";
    private static final String KEY_POP_FREQUENCY = "popFrequency";
    private static final String KEY_PLAN_DETAILS = "planDetails";
    private static final String KEY_OFFER_ID = "offerId";
    private static final String KEY_OFFER_TOKEN = "offerToken";
    private static final String KEY_BASE_PLAN_ID = "planId";
    private static final String KEY_OFFER_TAGS = "offerTags";
    private static final String KEY_PRICING_PHASES = "pricingPhases";
    private static final String KEY_BILLING_PERIOD = "billingPeriod";
    private static final String KEY_BILLING_CYCLE_COUNT = "billingCycleCount";
    private static final String KEY_RECURRENCE_MODE = "recurrenceMode";

    /**
     * This is a cheap shape test, not a parse. Null, empty, or text that does not both start with
     * '{' and end with '}' is invalid, so "[1]" and " {}" (leading space) are rejected. "{x}"
     * passes here and later makes new JSONObject throw.
     */
    public static boolean isInvalidJson(String jsonStr) {
        boolean invalid = TextUtils.isEmpty(jsonStr) || !jsonStr.startsWith("{") || !jsonStr.endsWith("}");
        if (invalid) {
            Log.d("w", "jsonObject format illegal");
        }
        return invalid;
    }

    /**
     * Unwraps the code, desc and data envelope. A string that passes the brace check but is
     * malformed makes new JSONObject throw, and that JSONException propagates to the caller
     * instead of reaching the callback.
     */
    public static void parseResponse(String response, ResultCallback callback) throws JSONException {
        if (isInvalidJson(response)) {
            callback.onFailure(BillingResponseCode.ERROR, "response data format illegal");
            return;
        }
        JSONObject jsonObject = new JSONObject(response);
        // A missing or non-numeric code defaults to ERROR, so an envelope without "code" is
        // reported as a failure with an empty desc.
        int code = jsonObject.optInt(KEY_CODE, BillingResponseCode.ERROR);
        if (code == BillingResponseCode.OK) {
            JSONObject data = jsonObject.optJSONObject(KEY_DATA);
            // Under OK, a missing or non-object data still succeeds, and the string "{}" is handed
            // to onSuccess.
            callback.onSuccess(data == null ? new JSONObject().toString() : data.toString());
        } else {
            String desc = jsonObject.optString(KEY_DESC);
            callback.onFailure(code, desc);
        }
    }

    public static List<SkuDetails> parseSkuDetails(String skuDetails) {
        if (isInvalidJson(skuDetails)) {
            // Invalid input returns an immutable empty list, whereas a parse failure below returns
            // the mutable list built so far.
            return Collections.emptyList();
        }
        List<SkuDetails> skuList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(skuDetails);
            // getJSONArray throws when "skus" is missing or not an array, and the catch then
            // returns an empty list. A failure inside any entry, including one in the offer
            // parsers, stops the loop and keeps only the entries already added.
            JSONArray skuDetailArray = jsonObject.getJSONArray(KEY_SKUS);
            for (int i = 0; i < skuDetailArray.length(); i++) {
                JSONObject json = skuDetailArray.getJSONObject(i);
                SkuDetails details = new SkuDetails();
                details.setTitle(json.optString(KEY_TITLE));
                details.setSku(json.optString(KEY_SKU));
                details.setPrice(json.optString(KEY_PRICE));
                details.setType(json.optString(KEY_TYPE));
                details.setIconUrl(json.optString(KEY_ICON_URL));
                details.setDescription(json.optString(KEY_DESCRIPTION));
                details.setPriceRegion(json.optString(KEY_PRICE_REGION));
                details.setOriginalPrice(json.optString(KEY_ORIGINAL_PRICE));
                details.setOriginalPriceAmountMicros(json.optString(KEY_ORIGINAL_PRICE_AMOUNT_MICROS));
                details.setPriceAmountMicros(json.optString(KEY_PRICE_AMOUNT_MICROS));
                details.setPriceCurrencyCode(json.optString(KEY_PRICE_CURRENCY_CODE));

                // Both offer parsers leave their field unset when the JSON lacks the matching key,
                // so a SkuDetails may carry one-time details, subscription details, both or
                // neither.
                parseOneTimePurchaseOffer(details, json);
                parseSubscriptionOffers(details, json);
                skuList.add(details);
            }
        } catch (JSONException e) {
            Log.d("w", "parseSkuDetails fail ： " + e.getMessage());
        }
        return skuList;
    }

    /**
     * Attaches one-time offer details only when "oneTimePurchaseOfferDetails" is an object;
     * otherwise the SkuDetails is left untouched.
     */
    public static void parseOneTimePurchaseOffer(SkuDetails skuDetails, JSONObject json) throws JSONException {
        JSONObject jsonOfferDetails = json.optJSONObject(KEY_ONE_TIME_PURCHASE_OFFER_DETAILS);

        if (jsonOfferDetails == null) {
            return;
        }

        SkuDetails.OneTimePurchaseOfferDetails offerDetails = new SkuDetails.OneTimePurchaseOfferDetails();
        offerDetails.setOfferIdToken(jsonOfferDetails.optString(KEY_OFFER_ID_TOKEN));
        offerDetails.setFormattedPrice(jsonOfferDetails.optString(KEY_FORMATTED_PRICE));
        // The micros value is read as a long, defaulting to 0 when absent or non-numeric, while
        // the top-level SkuDetails stores the same key as a string.
        offerDetails.setPriceAmountMicros(jsonOfferDetails.optLong(KEY_PRICE_AMOUNT_MICROS));
        offerDetails.setPriceCurrencyCode(jsonOfferDetails.optString(KEY_PRICE_CURRENCY_CODE));
        skuDetails.setOneTimePurchaseOfferDetails(offerDetails);
    }

    /**
     * Builds one SubscriptionOfferDetails per element of "planDetails". When that key is absent or
     * not an array, setSubscriptionOfferDetails is never called; an empty array sets an empty
     * list.
     */
    public static void parseSubscriptionOffers(SkuDetails skuDetails, JSONObject json) throws JSONException {
        List<SkuDetails.SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();
        JSONArray jsonPlanDetails = json.optJSONArray(KEY_PLAN_DETAILS);
        if (jsonPlanDetails == null) {
            return;
        }

        for (int i = 0; i < jsonPlanDetails.length(); i++) {
            // getJSONObject throws for a non-object element, which aborts this SKU and, through
            // the catch in parseSkuDetails, every later one.
            JSONObject jsonPlan = jsonPlanDetails.getJSONObject(i);
            SkuDetails.SubscriptionOfferDetails offerDetails = new SkuDetails.SubscriptionOfferDetails();
            offerDetails.setOfferId(jsonPlan.optString(KEY_OFFER_ID));
            offerDetails.setOfferToken(jsonPlan.optString(KEY_OFFER_TOKEN));
            offerDetails.setBasePlanId(jsonPlan.optString(KEY_BASE_PLAN_ID));

            List<SkuDetails.PricingPhase> pricingPhaseList = new ArrayList<>();
            // A missing or non-array pricingPhases yields an empty phase list instead of an
            // exception, so the offer still gets a PricingPhases wrapper.
            JSONArray jsonPricingPhases = jsonPlan.opt(KEY_PRICING_PHASES) instanceof JSONArray
                    ? jsonPlan.getJSONArray(KEY_PRICING_PHASES) : new JSONArray();
            for (int j = 0; j < jsonPricingPhases.length(); j++) {
                JSONObject jsonPricingPhase = jsonPricingPhases.getJSONObject(j);
                SkuDetails.PricingPhase pricingPhase = new SkuDetails.PricingPhase();
                pricingPhase.setBillingPeriod(jsonPricingPhase.optString(KEY_BILLING_PERIOD));
                pricingPhase.setBillingCycleCount(jsonPricingPhase.optInt(KEY_BILLING_CYCLE_COUNT));
                // The phase's formatted price comes from the "price" key, not from
                // "formattedPrice" as in the one-time offer.
                pricingPhase.setFormattedPrice(jsonPricingPhase.optString(KEY_PRICE));
                pricingPhase.setRecurrenceMode(jsonPricingPhase.optInt(KEY_RECURRENCE_MODE));
                pricingPhase.setPriceAmountMicros(jsonPricingPhase.optLong(KEY_PRICE_AMOUNT_MICROS));
                pricingPhase.setPriceCurrencyCode(jsonPricingPhase.optString(KEY_PRICE_CURRENCY_CODE));
                pricingPhaseList.add(pricingPhase);
            }
            SkuDetails.PricingPhases pricingPhases = new SkuDetails.PricingPhases();
            pricingPhases.setPricingPhaseList(pricingPhaseList);
            offerDetails.setPricingPhases(pricingPhases);

            List<String> offerTags = new ArrayList<>();
            // A missing or non-array offerTags gives an empty tag list, using the same pattern as
            // the pricing phases.
            JSONArray jsonOfferTags = jsonPlan.opt(KEY_OFFER_TAGS) instanceof JSONArray
                    ? jsonPlan.getJSONArray(KEY_OFFER_TAGS) : new JSONArray();
            for (int k = 0; k < jsonOfferTags.length(); k++) {
                offerTags.add(jsonOfferTags.getString(k));
            }
            offerDetails.setOfferTags(offerTags);

            subscriptionOfferDetails.add(offerDetails);
        }

        skuDetails.setSubscriptionOfferDetails(subscriptionOfferDetails);
    }

    /**
     * Unlike parseSkuDetails, invalid input here returns a fresh mutable list. A missing
     * "purchases" array is caught and also yields an empty list.
     */
    public static List<Purchase> parsePurchases(String purchases) {
        List<Purchase> purchaseList = new ArrayList<>();
        if (isInvalidJson(purchases)) {
            return purchaseList;
        }

        try {
            JSONObject jsonObject = new JSONObject(purchases);
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_PURCHASES);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPurchase = jsonArray.optJSONObject(i);
                // Each element is serialized back to a string and parsed again by parsePurchase,
                // so its isInvalidJson check and per-purchase error handling apply to every entry.
                Purchase purchase = parsePurchase(jsonPurchase.toString());
                purchaseList.add(purchase);
            }
        } catch (JSONException e) {
            Log.d("w", "parseQueryPurchases fail ： " + e.getMessage());
        }

        return purchaseList;
    }

    /**
     * Never returns null. Invalid input yields a Purchase with default fields, and a parse failure
     * yields one holding whatever fields were set before the exception.
     */
    public static Purchase parsePurchase(String purchase) {
        Purchase p = new Purchase();
        if (isInvalidJson(purchase)) {
            return p;
        }

        try {
            JSONObject json = new JSONObject(purchase);
            p.setPackageName(json.optString(KEY_PACKAGE_NAME));
            p.setOrderId(json.optString(KEY_ORDER_ID));
            p.setPurchaseToken(json.optString(KEY_PURCHASE_TOKEN));
            p.setPurchaseState(json.optInt(KEY_PURCHASE_STATE));
            p.setAcknowledged(json.optBoolean(KEY_ACKNOWLEDGED));
            // purchaseTime is read as a string even when the JSON holds a number, since optString
            // converts it.
            p.setPurchaseTime(json.optString(KEY_PURCHASE_TIME));
            p.setQuantity(json.optInt(KEY_QUANTITY));
            p.setSignature(json.optString(KEY_SIGNATURE));
            p.setObfuscatedAccountId(json.optString(KEY_OBFUSCATED_ACCOUNT_ID));
            p.setObfuscatedProfileId(json.optString(KEY_OBFUSCATED_PROFILE_ID));
            p.setDeveloperPayload(json.optString(KEY_DEVELOPER_PAYLOAD));
            p.setAutoRenewing(json.optBoolean(KEY_AUTO_RENEWING));

            List<String> skus = new ArrayList<>();
            // skus is required: getJSONArray throws when it is absent, which leaves skus unset.
            // Each element must be an object whose "id" is taken, so [{"id":"a"},{"id":"b"}] gives
            // ["a","b"].
            JSONArray jsonSkuIds = json.getJSONArray(KEY_SKUS);
            for (int i = 0; i < jsonSkuIds.length(); i++) {
                skus.add(jsonSkuIds.getJSONObject(i).optString(KEY_ID));
            }
            p.setSkus(skus);
        } catch (JSONException e) {
            Log.d("w", "parsePurchase fail ： " + e.getMessage());
        }

        return p;
    }

    /**
     * Returns null, not an empty list, for a null or empty array, so callers must null-check.
     * Non-object entries are skipped, so a non-empty array holding only such entries returns an
     * empty list.
     */
    public static ArrayList<FloatConfig.PopupItem> parsePopups(JSONArray popups) {
        if (popups == null || popups.length() <= 0) {
            return null;
        }

        ArrayList<FloatConfig.PopupItem> items = new ArrayList<>();
        for (int i = 0; i < popups.length(); i++) {
            JSONObject popup = popups.optJSONObject(i);
            if (popup == null) {
                continue;
            }

            FloatConfig.PopupItem item = new FloatConfig.PopupItem();
            item.id = popup.optString(KEY_ID);
            item.type = popup.optInt(KEY_POPUP_TYPE);
            item.url = popup.optString(KEY_POPUP_URL);
            item.actionType = popup.optInt(KEY_JUMP_TYPE);
            item.targetUrl = popup.optString(KEY_JUMP_URL);
            item.landscapeImageUrl = popup.optString(KEY_LANDSCAPE_IMAGE);
            item.portraitImageUrl = popup.optString(KEY_PORTRAIT_IMAGE);
            item.toastImageUrl = popup.optString(KEY_TOAST_IMAGE);
            // Delay and dismiss times are copied as raw numbers, and missing keys give 0.
            item.delayMillis = popup.optLong(KEY_DELAY_TIME);
            item.autoDismissDelay = popup.optLong(KEY_DISMISS_TIME);
            item.showType = popup.optInt(KEY_POP_FREQUENCY);
            items.add(item);
        }
        return items;
    }
}
