package cashier.popup;

/**
 * Posted by CouponWindowManager when a coupon shows: closes it once its display time is over.
 */
public final class CouponDismissTask implements Runnable {

    public final CouponWindowManager manager;

    public CouponDismissTask(CouponWindowManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dismiss();
    }
}
