package app.floatball;

import cashier.popup.PopupCallback;

/**
 * Dismiss callback of the coupon popup: clears its flag and shows the next queued popup.
 */
public final class PopupShowListener implements PopupCallback {

    public final FloatBallManager manager;

    public PopupShowListener(FloatBallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss() {
        manager.type1Showing = false;
        manager.showNextFromQueue();
    }
}
