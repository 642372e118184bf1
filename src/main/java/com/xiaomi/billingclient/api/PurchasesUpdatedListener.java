/*
 * Callback that receives a billing result together with a list of purchases.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
