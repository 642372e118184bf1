/*
 * Bottom-anchored dialog whose text, buttons and cancel behavior come from an AlertParams object.
 * params must be assigned before the dialog is first shown, because onCreate inflates the layout,
 * finds the views and then calls applyParams, which reads params directly. applyParams shows each
 * part only when its value is set, and a button click runs its stored listener and then dismisses.
 */
package billing.web;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.billingclient.R;

/**
 * PaymentAlertDialog - A customizable alert dialog
 */
public final class PaymentAlertDialog extends Dialog {
    public TextView titleView;
    public TextView messageView;
    public Button positiveButton;
    public Button negativeButton;
    /**
     * Must be non-null before show(); both onCreate and applyParams read its fields directly.
     */
    public AlertParams params;
    
    /**
     * Dialog configuration parameters
     */
    public static final class AlertParams {

        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public boolean cancelable;
        public int width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    public PaymentAlertDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        if (getWindow() != null) {
            // requestFeature must come before setContentView or the platform throws; dropping the
            // title leaves only the custom layout.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.iap_alert_dialog_view);
        titleView = findViewById(R.id.alertTitle);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.button1);
        negativeButton = findViewById(R.id.button2);
        // applyParams needs the views found above; calling it earlier would leave them null.
        applyParams();
        
        // Set dialog parameters
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (getWindow() != null) {
            // The window takes params.width, which was just set to MATCH_PARENT, with a wrapped
            // height, so the dialog spans the screen width and sizes to its content.
            getWindow().setLayout(params.width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Set dialog position to bottom
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Set dialog background
        getWindow().setBackgroundDrawableResource(R.drawable.iap_alert_bottom_dialog_bg);
    }

    /**
     * Apply dialog parameters
     */
    public final void applyParams() {
        // Title: shown when set, otherwise the title view is hidden
        if (titleView != null) {
            // TextUtils.isEmpty treats null and "" alike, so either hides the title.
            if(!TextUtils.isEmpty(params.title)){
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(params.title);
            }else{
                titleView.setVisibility(View.GONE);
            }
        }

        // Set message
        if (params.message != null) {
            // Unlike the title, the message is shown for any non-null value including "", and
            // keeps its layout visibility when null.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(params.message);
        }

        // Set positive button
        if (params.positiveText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(params.positiveText);
            // The listener is captured when applyParams runs, so a later change to
            // params.positiveListener has no effect unless applyParams runs again.
            DialogInterface.OnClickListener listener = params.positiveListener;
            positiveButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(PaymentAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                // dismiss runs after the listener on every click, so a null listener still closes
                // the dialog.
                dismiss();
            });
        }

        // Set negative button
        if (params.negativeText != null) {
            // A button whose text is null keeps its layout visibility and gets no click handler.
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(params.negativeText);
            DialogInterface.OnClickListener listener = params.negativeListener;
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(PaymentAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dismiss();
                }
            });
        }

        // Set cancelable
        setCancelable(params.cancelable);
        // One flag drives both back-key and outside-touch cancelling; it defaults to false, so an
        // untouched AlertParams leaves only the buttons or code to close the dialog.
        setCanceledOnTouchOutside(params.cancelable);
    }

}
