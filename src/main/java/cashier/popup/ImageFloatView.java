/*
 * Shows one image with a close button for ImagePopupManager's popup, in a landscape or portrait
 * layout. It loads the image from a URL with Glide and lets callers attach tap handlers to the
 * image and the close button. A back-key press closes the popup through the manager's singleton.
 */
package cashier.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.util.DeviceInfo;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.R;

public final class ImageFloatView extends FrameLayout {
    public final ImageView image;
    public final ImageView closeButton;

    public ImageFloatView(@NonNull Context context) {
        super(context);
        // The landscape layout is chosen when isRotatedSideways holds. This is decided
        // once, at construction.
        if (DeviceInfo.isRotatedSideways(context)) {
            inflate(context, R.layout.iap_float_image_view_land, this);
        } else {
            inflate(context, R.layout.iap_float_image_view_port, this);
        }
        image = findViewById(R.id.img);
        closeButton = findViewById(R.id.close);
    }

    public void setImageUrl(String url) {
        // Glide ties the request to this view's lifecycle, and each call loads into the same
        // ImageView.
        Glide.with(this).load(url).into(image);
    }

    public void setOnImageClickListener(@Nullable OnClickListener onClickListener) {
        image.setOnClickListener(onClickListener);
    }

    public void setOnCloseClickListener(@Nullable OnClickListener onClickListener) {
        closeButton.setOnClickListener(onClickListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is consumed; key-up and other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ImagePopupManager.InstanceHolder.instance.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
