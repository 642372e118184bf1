/*
 * Plain holder with public mutable fields and no logic; unset fields keep Java's defaults of null
 * and 0.
 */
package app.floatball;

import java.util.List;

/**
 * The float-view config that the store sends with queryDeviceInfo, as showFloatView parses it.
 */
public final class FloatConfig {

    public FloatBallConfig floatBall;
    /**
     * Three popup lists, one for each moment its field names; every item carries its own type,
     * delays and showType.
     */
    public List<PopupItem> startGamePopups;
    public List<PopupItem> connectDelayPopups;
    public List<PopupItem> pullSkuPopups;

    public static final class FloatBallConfig {
        public String panelUrl;
        /**
         * Position as fractions of the screen width and height.
         */
        public float xRatio;
        public float yRatio;
    }

    /**
     * One popup entry; type, actionType and showType are plain ints that this class never checks
     * against their listed values.
     */
    public static final class PopupItem {
        public String id;
        /**
         * 1 coupon, 2 image, 3 toast.
         */
        public int type;
        /**
         * The coupon page.
         */
        public String url;
        /**
         * On a tap: 1 opens the web panel, 2 opens WebActivity, both at targetUrl.
         */
        public int actionType;
        public String targetUrl;
        public String landscapeImageUrl;
        public String portraitImageUrl;
        public String toastImageUrl;
        public long delayMillis;
        public long autoDismissDelay;
        /**
         * 1 once ever, 2 once a day, 3 once a game.
         */
        public int showType;
    }
}
