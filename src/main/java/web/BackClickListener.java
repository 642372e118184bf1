/*
 * Holds a ClientExtraWebActivity and calls its goBack on every click, with no checks of its own.
 */
package web;

import android.view.View;

import com.xiaomi.billingclient.ui.ClientExtraWebActivity;

/**
 * The back arrow of ClientExtraWebActivity: leaves the page as the back key would.
 */
public final class BackClickListener implements View.OnClickListener {

    public final ClientExtraWebActivity activity;

    public BackClickListener(ClientExtraWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Every tap reaches goBack, so repeated taps are all passed on.
        activity.goBack();
    }
}
