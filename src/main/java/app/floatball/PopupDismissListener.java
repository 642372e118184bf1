package app.floatball;

import cashier.popup.PopupCallback;

/**
 * Dismiss callback of the image popup: clears its flag and shows the next queued popup.
 */
public final class PopupDismissListener implements PopupCallback {

    public final FloatBallManager manager;

    public PopupDismissListener(FloatBallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss() {
        manager.type2Showing = false;
        manager.showNextFromQueue();
    }
}
