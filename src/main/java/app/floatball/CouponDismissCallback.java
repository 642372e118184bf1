/*
 * Links the coupon popup's dismissal to FloatBallManager's popup queue through the manager's
 * shared flag and handler.
 */
package app.floatball;

import cashier.popup.PopupCallback;

/**
 * Dismiss callback of the coupon popup: clears its flag and posts the next queued popup,
 * so that a pause set by the same tap is in place when the queue is looked at.
 */
public final class CouponDismissCallback implements PopupCallback {

    public final FloatBallManager manager;

    public CouponDismissCallback(FloatBallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss() {
        // Cleared before the post, so the queued showNextFromQueue sees no coupon popup showing.
        manager.type1Showing = false;
        manager.mainHandler.post(manager::showNextFromQueue);
    }
}
