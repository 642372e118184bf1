/*
 * Mutable bean for one product, with nested beans for one-time and subscription offers; each
 * getter returns exactly what its setter stored, with no validation or copying. Prices appear in
 * two forms: the top-level price and micros fields are Strings, while the nested offer and phase
 * types hold micros as long. A subscription's offers form a list, and each offer holds a
 * PricingPhases wrapper around a list of PricingPhase entries.
 */
package com.xiaomi.billingclient.api;

import java.util.List;

/**
 * A product as the store or the billing page reports it; BillingJsonParser fills it.
 */
public class SkuDetails {
    private String title;
    private String sku;
    /**
     * Display text that the example prints as is after the title.
     */
    private String price;
    /**
     * Product type as reported; the example queries with BillingClient.SkuType.INAPP.
     */
    private String type;
    private String iconUrl;
    private String description;
    private String priceRegion;
    private String originalPrice;
    /**
     * Kept as text like the price, unlike the long micros fields of the nested types.
     */
    private String originalPriceAmountMicros;
    /**
     * Text, so callers parse it before doing arithmetic; at a million micros to a unit, "990000"
     * means 0.99.
     */
    private String priceAmountMicros;
    private String priceCurrencyCode;
    /**
     * Null unless the parser sets it; a product may carry this, the subscription list or neither.
     */
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    /**
     * Kept by reference; the setter does not copy the list.
     */
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceRegion() {
        return priceRegion;
    }

    public void setPriceRegion(String priceRegion) {
        this.priceRegion = priceRegion;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getOriginalPriceAmountMicros() {
        return originalPriceAmountMicros;
    }

    public void setOriginalPriceAmountMicros(String originalPriceAmountMicros) {
        this.originalPriceAmountMicros = originalPriceAmountMicros;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /**
     * Stores the given object itself, so later changes to it show through this product.
     */
    public void setOneTimePurchaseOfferDetails(OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public void setSubscriptionOfferDetails(List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /**
     * One offer for a one-time product: formatted price text next to a long micros amount and a
     * currency code, e.g. 990000 micros formatted as 0.99.
     */
    public static class OneTimePurchaseOfferDetails {
        private String offerIdToken;
        private String formattedPrice;
        /**
         * A long, so amounts above Integer.MAX_VALUE micros, about 2147.48 units, still fit.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getOfferIdToken() {
            return offerIdToken;
        }

        public void setOfferIdToken(String offerIdToken) {
            this.offerIdToken = offerIdToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public void setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /**
     * Groups an offer's ids, token and tags with the PricingPhases that hold its price steps.
     */
    public static class SubscriptionOfferDetails {
        private String offerId;
        private String offerToken;
        private String basePlanId;
        /**
         * Wrapped rather than a bare list, so reaching the phases takes
         * getPricingPhases().getPricingPhaseList(), and either step may return null.
         */
        private PricingPhases pricingPhases;
        /**
         * Kept by reference; setOfferTags does not copy the list.
         */
        private List<String> offerTags;

        public String getOfferId() {
            return offerId;
        }

        public void setOfferId(String offerId) {
            this.offerId = offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public void setOfferToken(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public void setBasePlanId(String basePlanId) {
            this.basePlanId = basePlanId;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        public void setPricingPhases(PricingPhases pricingPhases) {
            this.pricingPhases = pricingPhases;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public void setOfferTags(List<String> offerTags) {
            this.offerTags = offerTags;
        }
    }

    /**
     * Only wraps the phase list; this class imposes no order on the phases and no limit on their
     * number.
     */
    public static class PricingPhases {
        private List<PricingPhase> pricingPhaseList;

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }

        public void setPricingPhaseList(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }
    }

    /**
     * One price step of an offer, with its own period, cycle count, recurrence mode and price.
     */
    public static class PricingPhase {
        /**
         * Kept as text as the parser set it; this class does not interpret it.
         */
        private String billingPeriod;
        /**
         * Plain int, 0 until the setter runs.
         */
        private int billingCycleCount;
        private String formattedPrice;
        private int recurrenceMode;
        /**
         * A long like the one-time offer's amount, so large prices do not overflow an int.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public void setBillingPeriod(String billingPeriod) {
            this.billingPeriod = billingPeriod;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public void setBillingCycleCount(int billingCycleCount) {
            this.billingCycleCount = billingCycleCount;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        public void setRecurrenceMode(int recurrenceMode) {
            this.recurrenceMode = recurrenceMode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public void setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public void setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }
}
