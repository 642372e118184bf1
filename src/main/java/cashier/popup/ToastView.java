/*
 * Toast content inflated from iap_float_toast_view. It holds an image that Glide loads from a URL
 * and a close button, and the manager supplies the click listeners for both. A back-key press
 * dismisses the shared ToastPopupManager.
 */
package cashier.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.xiaomi.billingclient.R;

public final class ToastView extends FrameLayout {

    public final ImageView image;
    public final ImageView closeButton;

    public ToastView(@NonNull Context context) {
        super(context);

        // 创建面板视图
        inflate(context, R.layout.iap_float_toast_view, this);
        // 初始化组件
        image = findViewById(R.id.image);
        closeButton = findViewById(R.id.close);
    }

    // 绑定远程数据
    public void setImageUrl(String imageUrl) {
        // Glide loads the image asynchronously and sets it on the image view when it arrives.
        Glide.with(this)
                .load(imageUrl)
                .into(image);
    }

    // 点击图片
    public void setOnImageClickListener(@Nullable OnClickListener clickListener) {
        // Passing null clears the image's click handler.
        image.setOnClickListener(clickListener);
    }

    // 点击关闭
    public void setOnCloseClickListener(@Nullable OnClickListener clickListener) {
        closeButton.setOnClickListener(clickListener);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // 处理返回键
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            ToastPopupManager.InstanceHolder.instance.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
