/*
 * Bundles a SKU type string and a list of SKU ids for a details query, assembled through a Builder
 * from newBuilder() and frozen into final fields by build().
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public class SkuDetailsParams {
    private final String skuType;
    private final List<String> skuList;

    private SkuDetailsParams(Builder builder) {
        this.skuType = builder.type;
        // Stores the builder's list reference, not a copy, so later changes to the caller's list
        // show through getSkuList.
        this.skuList = builder.list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkuList() {
        return skuList;
    }

    public static class Builder {

        private String type;
        private List<String> list;

        private Builder() {

        }

        public Builder setType(@NonNull String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(@NonNull List<String> list) {
            this.list = list;
            return this;
        }


        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }
    }
}
