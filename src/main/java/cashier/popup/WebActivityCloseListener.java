/*
 * A click listener that finishes the WebActivity given to its constructor, closing that screen
 * from any view it is set on.
 */
package cashier.popup;

import android.view.View;

import com.xiaomi.billingclient.floating.WebActivity;

public final class WebActivityCloseListener implements View.OnClickListener {

    public final WebActivity activity;

    public WebActivityCloseListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
