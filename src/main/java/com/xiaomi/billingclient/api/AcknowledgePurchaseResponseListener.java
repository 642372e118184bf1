/*
 * Receives an acknowledge result; AcknowledgePostTask delivers it to this callback.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
