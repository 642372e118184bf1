/*
 * Told when connection setup ends; the example starts its product query from it.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
