/*
 * Shows a draggable floating ball in its own window over an activity, through a singleton, and
 * moves it between the screen and a side edge. show adds a FloatBallView at a spot set by the
 * config's screen ratios, starts its frame animation, folds it to the nearest edge after a second
 * and wires taps and drags. foldToEdge and moveToEdge animate layoutParams.x toward targets kept
 * in fields, applying each frame through applyAnimatedPosition; restoreFromEdge sets x directly.
 * Each of these three first cancels the running AnimatorSet, so only one set moves the ball at a
 * time.
 */
package cashier.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.floatball.FloatConfig;
import billing.BillingClient;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;

import com.xiaomi.billingclient.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallController {
    /**
     * Gap in pixels between the ball and the screen side when it rests against the edge.
     */
    public static final int edgeMargin = DeviceInfo.dpToPx(5.0F);
    public static final int ballSize = DeviceInfo.dpToPx(60.0F);
    public static final int ballHeight = ballSize;

    public Application appContext;
    public WindowManager windowManager;

    @Nullable
    public FloatBallView floatBallView;
    /**
     * restTargetX is fully off screen on the chosen side, peekTargetX lets part of the ball in
     * from the edge while the bar shows, and edgeTargetX puts the whole ball against the edge.
     */
    public int restTargetX;
    public int peekTargetX;
    public int edgeTargetX;
    /**
     * The set now running, if any; it is replaced on each animation run and stopped by
     * cancelAnimation.
     */
    public AnimatorSet animatorSet;
    public FloatConfig.FloatBallConfig display;

    /**
     * Cutout bounds in pixels, read from the display on Android 10 and up and reused once both are
     * positive.
     */
    public int cutoutTop;
    public int cutoutBottom;

    // 通过静态内部累单例模式获取插件实例
    public static final class Holder {
        public static final FloatBallController instance = new FloatBallController();
    }

    public void show(@NonNull WeakReference<Activity> activityRef, @NonNull FloatConfig.FloatBallConfig display, @Nullable Runnable clickListener) {
        // Only one ball at a time: a second call while one is shown does nothing, even with a new
        // config.
        if (this.floatBallView != null) {
            return;
        }
        final Activity activity = activityRef.get();
        if (BillingHelper.isActivityGone(activity)) {
            return;
        }
        appContext = (Application) activity.getApplicationContext();
        this.display = display;
        this.windowManager = activity.getWindowManager();

        this.floatBallView = new FloatBallView(appContext);

        final WindowManager windowManager = this.windowManager;
        final FloatBallView ball = floatBallView;
        final FloatConfig.FloatBallConfig config = this.display;

        final int width = DeviceInfo.getScreenWidth(appContext);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;

        params.gravity = Gravity.START | Gravity.TOP;

        // Ratios up to 0.5 measure from the left and add the margin; above that the ball sits left
        // of the point. With width 1080, edgeMargin 15 and ballSize 180, xRatio 0.25 gives 270 +
        // 15 = 285 and xRatio 0.75 gives 810 - 180 - 15 = 615.
        if (config.xRatio <= 0.5) {
            params.x = (int) (width * config.xRatio + edgeMargin);
        } else {
            params.x = (int) (width * config.xRatio - ballSize - edgeMargin);
        }
        // A yRatio of zero or less pins the ball just under the status bar, and 1 or more pins it
        // above the navigation bar. Anything between centers it on that fraction of the height:
        // height 2400 and 0.5 give 1200 - 90 = 1110 for a 180-high ball.
        if (config.yRatio <= 0.0) {
            final Resources resources = Resources.getSystem();
            int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
            params.y = resources.getDimensionPixelSize(identifier);
        } else if (config.yRatio >= 1.0f) {
            params.y = DeviceInfo.getScreenHeight(appContext) - DeviceInfo.getNavigationBarHeight() - ballHeight;
        } else {
            params.y = (int) (DeviceInfo.getScreenHeight(appContext) * config.yRatio) - (ballHeight / 2);
        }

        // NO_LIMITS lets the window sit partly or fully off screen, which the negative and
        // past-width x targets need.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsTypes(0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The ball window takes no key focus, so keys keep going to the activity beneath it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        windowManager.addView(ball, params);

        ((AnimationDrawable) this.floatBallView.ballView.getBackground()).start();

        // The ball folds to the nearest edge one second after it appears.
        ball.postDelayed(this::foldToEdge, 1000);

        ball.setOnClickListener(new FloatBallView.ClickListener() {
            @Override
            public void onBallTapped() {
                // A tap on the ball sets it off screen before the caller's listener runs; a tap on
                // the edge bar folds it back in.
                restoreFromEdge();
                if (clickListener != null) {
                    clickListener.run();
                }
            }

            @Override
            public void onEdgeBarTapped() {
                foldToEdge();
            }
        });
        final FloatBallView.DragListener dragListener = new FloatBallView.DragListener() {
            @Override
            public void onDrag(float diffX, float diffY) {
                // 拖动的时候取消贴边动画
                if (floatBallView.getFloatBallVisibility() != View.VISIBLE) {
                    // A drag always shows the full ball and hides the edge bar, even when it
                    // starts from the folded state.
                    floatBallView.setFloatBallVisibility(View.VISIBLE);
                }
                if (floatBallView.getEdgeBarVisibility() == View.VISIBLE) {
                    floatBallView.setEdgeBarVisibility(View.GONE);
                }
                cancelAnimation();
                final FloatBallView ball = floatBallView;

                // Clamps the new spot so the whole ball stays on screen: with width 1080 and a
                // 180-wide ball, x 1000 becomes 900, and a negative x becomes 0.
                if (ball != null) {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ball.getLayoutParams();
                    layoutParams.x += diffX;
                    layoutParams.y += diffY;

                    int screenWidth = DeviceInfo.getScreenWidth(appContext);
                    int screenHeight = DeviceInfo.getScreenHeight(appContext);
                    if (layoutParams.x < 0) {
                        layoutParams.x = 0;
                    }
                    if (layoutParams.y < 0) {
                        layoutParams.y = 0;
                    }
                    if (layoutParams.x + ball.getWidth() > screenWidth) {
                        layoutParams.x = screenWidth - ball.getWidth();
                    }
                    if (layoutParams.y + ball.getHeight() > screenHeight) {
                        layoutParams.y = screenHeight - ball.getHeight();
                    }
                    windowManager.updateViewLayout(ball, layoutParams);
                }
            }

            @Override
            public void onDragEnd() {
                // 监听到拖动结束后，view贴边运动
                foldToEdge();
            }
        };
        ball.setOnDetectDragListener(dragListener);

        // One exposure event is sent per show; a JSON error is only printed and the ball stays up.
        final JSONObject obj = new JSONObject();
        try {
            obj.put("event_name", "cashier_item_exposure");
            obj.put("item_type", "Floating");
            BillingClient.Holder.INSTANCE.sendRequest("cashier_item_exposure", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the ball from off screen to its peek spot and swaps it for the edge bar as that
     * starts, without the slide-in and pause of foldToEdge. The side comes from a fixed 300-pixel
     * test on x rather than the midpoint test in computeEdgeTarget, and the targets are set here.
     */
    public void moveToEdge() {
        if (floatBallView == null) {
            return;
        }
        cancelAnimation();
        final int width = DeviceInfo.getScreenWidth(appContext);
        final ImageView edgeBar = floatBallView.getEdgeBarView();
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatBallView.getLayoutParams();
        final FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();

        // 首先创建AnimatorSet动画集合对象
        animatorSet = new AnimatorSet();

        if (layoutParams.x < 300) {
            edgeTargetX = edgeMargin;
            restTargetX = -ballSize;
            peekTargetX = restTargetX * 2 / 3;

            // Each gravity flip rotates the bar by half a turn, so its rotation follows the side.
            // The gravity check keeps a repeat call on the same side from rotating it again.
            if (edgeLayoutParams.gravity == Gravity.START) {
                edgeLayoutParams.gravity = Gravity.END;
                edgeBar.animate().rotationBy(180).start();
            }
        } else {
            edgeTargetX = width - ballSize - edgeMargin;
            restTargetX = width;
            peekTargetX = width - ballSize / 3;

            if (edgeLayoutParams.gravity == Gravity.END) {
                edgeLayoutParams.gravity = Gravity.START;
                edgeBar.animate().rotationBy(180).start();
            }
        }

        // No duration is set, so the animator's default applies.
        final ValueAnimator slideOut = ObjectAnimator
                .ofInt(restTargetX, peekTargetX);
        slideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The ball hides and the bar shows as soon as the slide starts, so the window
                // moves with only the bar visible.
                floatBallView.setFloatBallVisibility(View.GONE);
                floatBallView.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        slideOut.addUpdateListener(animation -> applyAnimatedPosition(layoutParams, animation));

        // 使用play()方法设置动画执行顺序
        animatorSet.playSequentially(slideOut);
        animatorSet.start();
    }

    /**
     * Cancels any slide and resets to the full ball with the bar hidden, so a later moveToEdge
     * starts from a known state. The side is chosen by computeEdgeTarget from the current x.
     */
    public void restoreFromEdge() {
        if (floatBallView == null) {
            return;
        }
        cancelAnimation();
        floatBallView.setFloatBallVisibility(View.VISIBLE);
        floatBallView.setEdgeBarVisibility(View.GONE);
        final int width = DeviceInfo.getScreenWidth(appContext);
        final ImageView edgeBar = floatBallView.getEdgeBarView();
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatBallView.getLayoutParams();
        final FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();

        // 首先创建AnimatorSet动画集合对象
        animatorSet = new AnimatorSet();

        computeEdgeTarget(width, edgeBar, layoutParams, edgeLayoutParams);

        // The ball jumps straight to restTargetX here, with no animation: off screen while the
        // panel that the tap opens is shown. moveToEdge slides it back from there when the panel
        // closes.
        layoutParams.x = restTargetX;

        // The layout is pushed only while the ball is still in its window; otherwise just the
        // params object changes.
        if (floatBallView.isAttachedToWindow()) {
            windowManager.updateViewLayout(floatBallView, layoutParams);
        }
    }

    /**
     * Runs three 200 ms slides in order, about 1.6 seconds in total: in to edgeTargetX, then after
     * a one-second pause out to restTargetX, then back to peekTargetX. Drag end, an edge-bar tap
     * and the delay after show all call it.
     */
    public void foldToEdge() {
        if (floatBallView == null) {
            return;
        }
        cancelAnimation();

        // Starting with the full ball visible matters when it was folded: the ball, not the bar,
        // slides in.
        floatBallView.setFloatBallVisibility(View.VISIBLE);
        floatBallView.setEdgeBarVisibility(View.GONE);

        final int width = DeviceInfo.getScreenWidth(appContext);
        final ImageView edgeBar = floatBallView.getEdgeBarView();
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatBallView.getLayoutParams();
        final FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams) edgeBar.getLayoutParams();

        // 首先创建AnimatorSet动画集合对象
        animatorSet = new AnimatorSet();

        computeEdgeTarget(width, edgeBar, layoutParams, edgeLayoutParams);

        final ValueAnimator slideIn = ObjectAnimator
                .ofInt(layoutParams.x, edgeTargetX).setDuration(200);
        slideIn.addUpdateListener(animation -> applyAnimatedPosition(layoutParams, animation));

        final ValueAnimator slideOut = ObjectAnimator
                .ofInt(edgeTargetX, restTargetX).setDuration(200);
        // The delay holds the ball fully visible against the edge for one second before it leaves.
        slideOut.setStartDelay(1000);
        slideOut.addUpdateListener(animation -> applyAnimatedPosition(layoutParams, animation));

        final ValueAnimator slideEdge = ObjectAnimator
                .ofInt(restTargetX, peekTargetX).setDuration(200);
        slideEdge.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatBallView.setFloatBallVisibility(View.GONE);
                // Replaces the frame animation started in show with the plain icon, so the ball is
                // still the next time it appears.
                floatBallView.ballView.setBackgroundResource(R.drawable.iap_float_ball_icon);
                floatBallView.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        slideEdge.addUpdateListener(animation -> applyAnimatedPosition(layoutParams, animation));

        // 使用play()方法设置动画执行顺序
        animatorSet.playSequentially(slideIn, slideOut, slideEdge);
        animatorSet.start();
    }

    /**
     * Picks a side by comparing x with the midpoint of its range. For example, width 1080 and ball
     * 180 give a threshold of 450. peekTargetX is the final spot, with a third of the ball
     * visible. On the left that is -180 * 2 / 3 = -120, and on the right it is 1080 - 60 = 1020.
     */
    public void computeEdgeTarget(int screenWidth, ImageView edgeBar, WindowManager.LayoutParams layoutParams, FrameLayout.LayoutParams edgeLayoutParams) {
        // gravity 配置为 start | top
        if (layoutParams.x < (screenWidth - ballSize) / 2.0f) {
            // Left side: edgeTargetX leaves the margin gap, and restTargetX puts the ball's right
            // edge at 0.
            edgeTargetX = edgeMargin;
            restTargetX = -ballSize;
            peekTargetX = restTargetX * 2 / 3;

            if (edgeLayoutParams.gravity == Gravity.START) {
                edgeLayoutParams.gravity = Gravity.END;
                edgeBar.animate().rotationBy(180).start();
            }

        } else {
            // Right side: restTargetX puts the ball's left edge at the screen width.
            edgeTargetX = screenWidth - ballSize - edgeMargin;
            restTargetX = screenWidth;
            peekTargetX = restTargetX - ballSize / 3;

            if (edgeLayoutParams.gravity == Gravity.END){
                edgeLayoutParams.gravity = Gravity.START;
                edgeBar.animate().rotationBy(180).start();
            }
        }
    }

    /**
     * Called on each animation frame. It sets x to the animated value and moves y off a display
     * cutout when the device is rotated sideways and flagged as notched. It then caps y above the
     * navigation bar and pushes the layout.
     */
    public void applyAnimatedPosition(WindowManager.LayoutParams layoutParams, ValueAnimator animation) {
        layoutParams.x = (int) animation.getAnimatedValue();

        Boolean cachedNotch;
        // The notch flag is read from the system property once, true only when it equals "1", and
        // kept in the static DeviceInfo.hasNotch for later frames.
        if (DeviceInfo.isRotatedSideways(appContext)
                && ((cachedNotch = DeviceInfo.hasNotch) != null ? cachedNotch.booleanValue()
                : (DeviceInfo.hasNotch = Boolean.valueOf(TextUtils.equals(DeviceInfo.getSystemProperty("ro.miui.notch"), "1"))).booleanValue())) {
            WindowManager windowManager = this.windowManager;
            int y = layoutParams.y;
            adjust:
            {
                // Once both bounds are positive they are reused and the display is not queried
                // again; the empty branch goes straight to the overlap check.
                if (cutoutTop > 0 && cutoutBottom > 0) {
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DisplayCutout displayCutout = windowManager.getDefaultDisplay().getCutout();
                    if (displayCutout == null) {
                        // With no cutout, y is set to the screen height and the overlap check is
                        // skipped; the maxY cap below then pulls it back on screen.
                        y = DeviceInfo.getScreenHeight(appContext);
                        break adjust;
                    }
                    List<Rect> cutoutRects = displayCutout.getBoundingRects();
                    if (cutoutRects != null && cutoutRects.size() > 0) {
                        cutoutTop = cutoutRects.get(0).top;
                        cutoutBottom = cutoutRects.get(0).bottom;
                    }
                }
                // 避开刘海区域
                if (y >= cutoutTop && y <= cutoutBottom) {
                    // Example: a cutout from 400 to 600 and y 500 give y 300.
                    y = cutoutTop - 100;
                }
            }
            layoutParams.y = y;
        }

        // Height 2400, a 130 navigation bar and a 180-high ball give a maxY of 2090. This cap
        // applies on every frame, rotated or not.
        int maxY = DeviceInfo.getScreenHeight(appContext) - DeviceInfo.getNavigationBarHeight() - ballHeight;
        if (layoutParams.y > maxY) {
            layoutParams.y = maxY;
        }

        // Once the ball is gone or detached, late frames change only the params.
        if (floatBallView != null && floatBallView.isAttachedToWindow()) {
            windowManager.updateViewLayout(floatBallView, layoutParams);
        }
    }

    /**
     * Only a running set is cancelled, and the ball stays wherever the last frame left it.
     */
    public void cancelAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }
}
