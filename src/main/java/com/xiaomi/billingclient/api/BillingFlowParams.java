package com.xiaomi.billingclient.api;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BillingFlowParams {
    private final SkuDetails mSkuDetails;
    private final SubscriptionUpdateParams mSubscriptionUpdateParams;
    private final boolean mIsOfferPersonalized;
    private final String mObfuscatedAccountId;
    private final String mObfuscatedProfileId;
    private final String mWebHookUrl;
    private final String mOfferToken;

    /**
     * Private, so instances only come from Builder.build(); the seven assignments are a
     * field-by-field snapshot of the builder at that moment.
     */
    private BillingFlowParams(Builder builder) {
        mSkuDetails = builder.skuDetails;
        mSubscriptionUpdateParams = builder.subscriptionUpdateParams;
        mIsOfferPersonalized = builder.isOfferPersonalized;
        mOfferToken = builder.offerToken;
        mObfuscatedAccountId = builder.obfuscatedAccountId;
        mObfuscatedProfileId = builder.obfuscatedProfileId;
        mWebHookUrl = builder.webHookUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public SubscriptionUpdateParams getSubscriptionUpdateParams() {
        return mSubscriptionUpdateParams;
    }

    public boolean isOfferPersonalized() {
        return mIsOfferPersonalized;
    }

    public String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return mObfuscatedProfileId;
    }

    public String getWebHookUrl() {
        return mWebHookUrl;
    }

    public String getOfferToken() {
        return mOfferToken;
    }

    public static class SubscriptionUpdateParams {

        /**
         * Unlike the outer Builder, this builder's constructor is implicit and therefore public,
         * so it can be made with new as well as through newBuilder().
         */
        public static final class Builder {
            private String oldPurchaseToken;
            /**
             * Defaults to 0 when setSubscriptionReplacementMode is never called, and 0 is not one
             * of the ReplacementMode constants.
             */
            private int subscriptionReplacementMode;

            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            /**
             * Takes a plain int that is never checked against ReplacementMode, so any value
             * reaches the built object unchanged.
             */
            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(this);
            }
        }

        private final String mOldPurchaseToken;
        private final int mSubscriptionReplacementMode;

        public static Builder newBuilder() {
            return new Builder();
        }

        private SubscriptionUpdateParams(Builder builder) {
            this.mOldPurchaseToken = builder.oldPurchaseToken;
            this.mSubscriptionReplacementMode = builder.subscriptionReplacementMode;
        }

        public String getOldPurchaseToken() {
            return mOldPurchaseToken;
        }

        public int getSubscriptionReplacementMode() {
            return mSubscriptionReplacementMode;
        }

        /**
         * SOURCE retention keeps this annotation for compile-time lint checks of int arguments
         * only; it is dropped from the compiled class and enforces nothing at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ReplacementMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
                ReplacementMode.IMMEDIATE_WITHOUT_PRORATION,
                ReplacementMode.IMMEDIATE_WITH_TIME_PRORATION,
                ReplacementMode.IMMEDIATE_AND_CHARGE_FULL_PRICE,
                ReplacementMode.DEFERRED})
        public @interface ReplacementMode {
            int IMMEDIATE_WITH_TIME_PRORATION = 1;
            int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
            int IMMEDIATE_WITHOUT_PRORATION = 3;
            int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
            int DEFERRED = 6;
        }
    }

    /**
     * Mutable accumulator for BillingFlowParams. Its private constructor leaves
     * BillingFlowParams.newBuilder() as the only way to get one, and every setter returns this so
     * calls can be chained.
     */
    public static class Builder {

        private SkuDetails skuDetails;
        private boolean isOfferPersonalized;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private String offerToken;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String webHookUrl;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        @NonNull
        public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        @NonNull
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setWebHookUrl(String webHookUrl) {
            this.webHookUrl = webHookUrl;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new BillingFlowParams from the current field
         * values, so one builder can yield several variants.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
