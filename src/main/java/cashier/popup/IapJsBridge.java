package cashier.popup;

/**
 * Posted by CouponWindowManager when a coupon shows: closes it once its display time is over.
 */
public final class IapJsBridge implements Runnable {

    public final CouponWindowManager manager;

    public IapJsBridge(CouponWindowManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dismiss();
    }
}
