/*
 * Single callback that the three dismiss callbacks implement.
 */
package cashier.popup;

/**
 * Told when a coupon, image or toast popup is dismissed.
 */
public interface PopupCallback {
    void onDismiss();
}
