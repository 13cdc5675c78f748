package vn.weldalia.sdk;

/**
 * The environment a merchant app runs the SDK against, chosen at {@link ZaloPaySDK#init}.
 * The tracking address is a setting: no event is sent while it is empty.
 */
public enum Environment {

    SANDBOX,

    PRODUCTION;

    private static final String ZALOPAY_APP_PACKAGE_NAME = "vn.com.vng.zalopay";

    /**
     * Process-wide. It stays SANDBOX until some value's apply() runs, and the last apply() wins.
     */
    private static Environment sCurrent = SANDBOX;

    private static String sTrackingUrl = "";

    public void apply() {
        sCurrent = this;
    }

    public static boolean isProduction() {
        return sCurrent == PRODUCTION;
    }

    public static String getZaloPayAppPackageName() {
        return ZALOPAY_APP_PACKAGE_NAME;
    }

    public static String getTrackingUrl() {
        return sTrackingUrl;
    }

    public static void setTrackingUrl(String trackingUrl) {
        // Null is stored as empty, so readers only need to check for an empty address.
        sTrackingUrl = trackingUrl == null ? "" : trackingUrl;
    }
}
