/*
 * Lays out the floating ball and its edge bar and turns touches on them into taps or drags for
 * FloatBallController. A tap on either image calls the matching ClickListener method and then
 * sends a click event through BillingClient, with item_status unfold for the ball and fold for the
 * bar. Once a finger moves past the touch slop, onInterceptTouchEvent takes the gesture from the
 * images. onTouchEvent then reports each move as a delta since the previous one and reports the
 * lift as the end of the drag.
 */
package cashier.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.BillingClient;
import billing.util.DeviceInfo;

import com.xiaomi.billingclient.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallView extends FrameLayout {
    public final ImageView ballView;
    public final ImageView edgeBarView;

    public final int touchSlop;

    @Nullable
    public ClickListener clickListener;
    @Nullable
    public DragListener dragListener;

    /**
     * Last raw screen position of the gesture. It is set on down and moved forward after each
     * reported move, so drag deltas are per event, not since the first touch.
     */
    public float downRawX;
    public float downRawY;

    public FloatBallView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.iap_floating_ball_view, this);
        ballView = findViewById(R.id.float_ball);
        edgeBarView = findViewById(R.id.edge_bar);

        // Platform distance a finger may move before a press counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ballView.setOnClickListener(this::onBallClicked);
        edgeBarView.setOnClickListener(this::onEdgeBarClicked);
    }

    private void onEdgeBarClicked(View view) {
        // The listener runs first; a JSON error while building the event is only printed.
        if (clickListener != null) {
            clickListener.onEdgeBarTapped();
        }

        final JSONObject obj = new JSONObject();
        try {
            obj.put("event_name", "cashier_item_click");
            obj.put("item_type", "Floating");
            obj.put("item_status", "fold");

            BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBallClicked(View view) {
        if (clickListener != null) {
            clickListener.onBallTapped();
        }

        final JSONObject obj = new JSONObject();
        try {
            obj.put("event_name", "cashier_item_click");
            obj.put("item_type", "Floating");
            obj.put("item_status", "unfold");
            BillingClient.Holder.INSTANCE.sendRequest("cashier_item_click", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture only when movement on either axis exceeds the slop; smaller
                // moves let the image's click through. With slop 24, a 30-pixel move right becomes
                // a drag.
                if (Math.abs(ev.getRawX() - downRawX) > touchSlop ||
                        Math.abs(ev.getRawY() - downRawY) > touchSlop) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float rawX = ev.getRawX();
                float rawY = ev.getRawY();
                // rawY - getY() is the view's top on screen. While that top is above the status
                // bar height, upward moves are dropped by keeping rawY at its last value;
                // horizontal moves still go through.
                float diffY = rawY - ev.getY();
                if (diffY < Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")) &&
                        rawY < downRawY) {
                    rawY = downRawY;
                }
                // Likewise, once the view's bottom passes the screen height minus the navigation
                // bar, downward moves are dropped.
                if (rawY + getHeight() - ev.getY() > DeviceInfo.getScreenHeight(getContext()) - DeviceInfo.getNavigationBarHeight() &&
                        rawY > downRawY) {
                    rawY = downRawY;
                }
                if (dragListener != null) {
                    final float diffX = rawX - downRawX;
                    diffY = rawY - downRawY;
                    dragListener.onDrag(diffX, diffY);
                }
                downRawX = rawX;
                downRawY = rawY;
                // Move events are consumed here, so the images never see the rest of a drag.
                return true;
            case MotionEvent.ACTION_UP:
                Log.d("FloatBallView", "ACTION_UP");
                // In a plain tap the image, not this view, gets the up event, so this runs only
                // after an intercepted drag and then falls through to the default handling.
                if (dragListener != null) {
                    dragListener.onDragEnd();
                }
        }
        return super.onTouchEvent(ev);
    }

    public ImageView getEdgeBarView() {
        return edgeBarView;
    }

    public void setOnClickListener(@Nullable ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnDetectDragListener(@Nullable DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setFloatBallVisibility(int visibility) {
        ballView.setVisibility(visibility);
    }

    public int getFloatBallVisibility() {
        return ballView.getVisibility();
    }

    public int getEdgeBarVisibility() {
        return edgeBarView.getVisibility();
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBarView.setVisibility(visibility);
    }

    public interface ClickListener {
        void onBallTapped();

        void onEdgeBarTapped();
    }

    public interface DragListener {
        void onDrag(float deltaX, float deltaY);

        void onDragEnd();
    }
}
