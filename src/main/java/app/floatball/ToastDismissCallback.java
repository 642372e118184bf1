/*
 * Links the toast popup's dismissal to FloatBallManager's popup queue through the manager's shared
 * flag and handler.
 */
package app.floatball;

import cashier.popup.PopupCallback;

/**
 * Dismiss callback of the toast popup: clears its flag and posts the next queued popup,
 * so that a pause set by the same tap is in place when the queue is looked at.
 */
public final class ToastDismissCallback implements PopupCallback {

    public final FloatBallManager manager;

    public ToastDismissCallback(FloatBallManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDismiss() {
        // Cleared before the post, so the queued showNextFromQueue sees no toast popup showing.
        manager.type3Showing = false;
        manager.mainHandler.post(manager::showNextFromQueue);
    }
}
