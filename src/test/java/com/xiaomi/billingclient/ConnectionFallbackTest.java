package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingResult;

public class ConnectionFallbackTest extends BillingTestBase {

    @Test
    public void withoutStoreConnectsThroughWebFallbackAndEndConnectionDisconnects() {
        shadowOf(activity.getApplication()).declareActionUnbindable("com.xiaomi.global.payment.BIND_SERVICE");
        List<BillingResult> setup = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();

        client.startConnection(setup::add);
        idleFor(300);

        assertEquals(1, setup.size());
        assertEquals(0, setup.get(0).getResponseCode());
        assertTrue(client.isReady());
        client.endConnection();
        assertFalse(client.isReady());
    }
}
