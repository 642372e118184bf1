/*
 * Displays an auxiliary web page given by the "url" extra and keeps the "type" extra, which
 * decides how leaving behaves. A hardware back press first unwinds the web history, then calls
 * goBack. goBack either finishes or, for type "1" or "3", asks for confirmation through
 * showExitDialog.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.web.SdkWebView;

import billing.util.BillingHelper;
import web.BackClickListener;
import billing.web.PaymentAlertDialog;

public class ClientExtraWebActivity extends Activity {

    public final String TAG = "ClientExtraWebActivity";
    public LinearLayout layout;
    public ImageView backButton;
    public SdkWebView webView;
    public View webViewHead;
    public String type;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        BillingHelper.setTransparentStatusBar(this);
        setContentView(R.layout.iap_activity_webview);
        layout = findViewById(R.id.iap_view_layout);
        webViewHead = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);
        webView = findViewById(R.id.web_view);
        layout.setBackgroundColor(getResources().getColor(R.color.color_bg));
        webViewHead.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new BackClickListener(this));
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        type = intent.getStringExtra("type");

        // The return is needed because finish() only schedules closing; without it, loadUrl would
        // still run with the empty URL.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * For example, type "3" opens the exit dialog, while a null type or "2" finishes right away.
     */
    public final void goBack() {
        Log.d(TAG, "goBack");
        if (TextUtils.equals(type, "1") || TextUtils.equals(type, "3")) {
            showExitDialog();
        } else {
            finish();
        }
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                goBack();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The cancel text goes in the positive slot and the continue text in the negative slot, so the
     * positive button is the one that leaves. Leaving with type "1" sets result 300 carrying the
     * type, which is the result code and extra that ClientPaymentWebActivity reads. Leaving with
     * type "3" finishes without setting a result. The continue listener is empty, so that button
     * does nothing in this activity.
     */
    public final void showExitDialog() {
        String title = getResources().getString(R.string.iap_retain_message);
        String leftText = getResources().getString(R.string.iap_pay_cancel);
        String rightText = getResources().getString(R.string.iap_pay_continue);
        DialogInterface.OnClickListener leftListener = (dialog, which) -> {
            if (TextUtils.equals(type, "1")) {
                Intent intent = new Intent().putExtra("type", type);
                setResult(300, intent);
            }
            finish();
        };
        DialogInterface.OnClickListener rightListener = (dialog, which) -> {
        };
        PaymentAlertDialog.AlertParams params = new PaymentAlertDialog.AlertParams();
        params.title = title;
        params.cancelable = false;
        params.positiveText = leftText;
        params.positiveListener = leftListener;
        params.negativeText = rightText;
        params.negativeListener = rightListener;
        PaymentAlertDialog alertDialog = new PaymentAlertDialog(this);
        alertDialog.params = params;
        alertDialog.show();
    }
}
