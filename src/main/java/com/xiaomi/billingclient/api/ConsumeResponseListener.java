/*
 * Receives a consume result with its token, as ConsumePostTask delivers them.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
