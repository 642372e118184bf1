/*
 * Carries a response code and a debug message as one unchangeable value, built through a private
 * Builder that is reached only through newBuilder(). Unset fields stay at 0 and null, because
 * build() copies them as they are.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

public class BillingResult {
    private final int errCode;

    private final String errMsg;

    public static Builder newBuilder(){
        return new Builder();
    }


    public static class Builder {
        private int code;
        private String message;

        private Builder() {

        }

        @NonNull
        public Builder setDebugMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public Builder setResponseCode(int code) {
            this.code = code;
            return this;
        }

        @NonNull
        public BillingResult build() {
            return new BillingResult(this);
        }

    }

    /**
     * Copies the builder's code and message into final fields, which getResponseCode and
     * getDebugMessage later read back.
     */
    private BillingResult(Builder builder) {
        errCode = builder.code;
        errMsg = builder.message;
    }
    public int getResponseCode() {
        return errCode;
    }

    public String getDebugMessage() {
        return errMsg;
    }
}
