/*
 * Shows a web page in a full-screen SdkWebView with a visible header bar, loading the URL from the
 * "extra_url" intent extra and loading nothing when that extra is missing or empty. Back presses
 * walk the web view's history before closing the activity. On destroy, the activity unpauses the
 * shared FloatBallManager and calls showNextFromQueue, so queued floating items can appear again.
 */
package com.xiaomi.billingclient.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.web.SdkWebView;

import app.floatball.FloatBallManager;
import cashier.popup.WebActivityCloseListener;
import billing.util.BillingHelper;

public class WebActivity extends Activity {

    public ImageView barBack;
    public SdkWebView webView;
    public View webViewHead;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingHelper.setTransparentStatusBar(this);
        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);
        webViewHead = findViewById(R.id.web_view_head);
        barBack = findViewById(R.id.bar_back);


        webViewHead.setVisibility(View.VISIBLE);
        barBack.setOnClickListener(new WebActivityCloseListener(this));

        final String url = getIntent().getStringExtra("extra_url");
        if (!TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }

    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            }else {
                finish();
            }
            // Returning false without calling super keeps the framework's default back handling
            // from also running, so one press either goes back one page or finishes.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FloatBallManager floatBallManager = FloatBallManager.Holder.instance;
        // The paused flag is cleared before showNextFromQueue is called.
        floatBallManager.paused = false;
        floatBallManager.showNextFromQueue();
    }
}
