package app.floatball;

import cashier.popup.PopupCallback;

/**
 * Dismiss callback of the toast popup: clears its flag and shows the next queued popup.
 */
public final class PopupDismissCallback implements PopupCallback {

    public final FloatBallManager manager;

    public PopupDismissCallback(FloatBallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss() {
        manager.type3Showing = false;
        manager.showNextFromQueue();
    }
}
