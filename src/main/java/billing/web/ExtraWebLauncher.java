/*
 * Runnable that opens ClientExtraWebActivity from the payment web activity, passing type and url
 * as extras and starting it for a result with request code 100, so the result comes back to the
 * payment activity's onActivityResult under that code.
 */
package billing.web;

import android.content.Intent;

import com.xiaomi.billingclient.ui.ClientExtraWebActivity;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

/**
 * Launches ClientExtraWebActivity with the given type and url extras.
 */
public final class ExtraWebLauncher implements Runnable {

    public final ClientPaymentWebActivity activity;
    public final String type;
    public final String url;

    public ExtraWebLauncher(ClientPaymentWebActivity activity, String type, String url) {
        this.activity = activity;
        this.type = type;
        this.url = url;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, ClientExtraWebActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 100);
    }
}
