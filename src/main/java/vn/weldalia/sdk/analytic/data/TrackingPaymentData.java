/*
 * Immutable snapshot of one order's payment tracking values, built with Builder. newBuilder gives
 * an empty builder, and chained setters fill it. build copies every value into a new object whose
 * getters return them. The FIELD_ constants hold string key names alongside the fields.
 */
package vn.weldalia.sdk.analytic.data;

/**
 * What the payment tracking events report of one order, built up while it is paid.
 */
public final class TrackingPaymentData {

    public static final String FIELD_APP_ID = "app_id";
    public static final String FIELD_ZP_TRANS_TOKEN = "zp_trans_token";
    public static final String FIELD_SDK_VERSION = "sdk_version";
    public static final String FIELD_TIME_STAMP = "time_stamp";
    public static final String FIELD_USER_AGENT = "user_agent";
    public static final String FIELD_DESTINATION_APP = "destination_app";
    public static final String FIELD_APP_TRANS_ID = "app_trans_id";
    public static final String FIELD_TRANSACTION_ID = "transaction_id";
    public static final String FIELD_STATUS_CODE = "status_code";
    public static final String FIELD_APP_SESSION_ID = "app_session_id";

    /**
     * Final fields assigned only in the constructor; the built object has no setters.
     */
    private final int mAppId;
    private final String mZpTransToken;
    private final String mSdkVersion;
    private final String mUserAgent;
    private final String mDestinationApp;
    private final String mAppTransId;
    private final String mTransactionId;
    /**
     * Ints left unset by the builder read 0, and unset strings read null.
     */
    private final int mStatusCode;
    private final String mAppSessionId;

    /**
     * Copies each builder value once, so later setter calls on the same builder do not change an
     * object already built.
     */
    private TrackingPaymentData(Builder builder) {
        mAppId = builder.mAppId;
        mZpTransToken = builder.mZpTransToken;
        mSdkVersion = builder.mSdkVersion;
        mUserAgent = builder.mUserAgent;
        mDestinationApp = builder.mDestinationApp;
        mAppTransId = builder.mAppTransId;
        mTransactionId = builder.mTransactionId;
        mStatusCode = builder.mStatusCode;
        mAppSessionId = builder.mAppSessionId;
    }

    /**
     * The only entry point: both constructors are private, so instances come from newBuilder
     * followed by build.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getAppId() {
        return mAppId;
    }

    public String getZpTransToken() {
        return mZpTransToken;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getDestinationApp() {
        return mDestinationApp;
    }

    public String getAppTransId() {
        return mAppTransId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getAppSessionId() {
        return mAppSessionId;
    }

    /**
     * Mutable with no synchronisation, so one builder shared across threads needs outside locking.
     */
    public static final class Builder {

        /**
         * Every field starts at the Java default, 0 or null, and keeps it unless its setter is
         * called.
         */
        private int mAppId;
        private String mZpTransToken;
        private String mSdkVersion;
        private String mUserAgent;
        private String mDestinationApp;
        private String mAppTransId;
        private String mTransactionId;
        private int mStatusCode;
        private String mAppSessionId;

        private Builder() {
        }

        /**
         * Each setter overwrites the earlier value and returns this builder, so calls chain, e.g.
         * newBuilder().setAppId(1).setStatusCode(2).build().
         */
        public Builder setAppId(int appId) {
            mAppId = appId;
            return this;
        }

        public Builder setZpTransToken(String zpTransToken) {
            mZpTransToken = zpTransToken;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            mSdkVersion = sdkVersion;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        public Builder setDestinationApp(String destinationApp) {
            mDestinationApp = destinationApp;
            return this;
        }

        public Builder setAppTransId(String appTransId) {
            mAppTransId = appTransId;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            mTransactionId = transactionId;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            mStatusCode = statusCode;
            return this;
        }

        public Builder setAppSessionId(String appSessionId) {
            mAppSessionId = appSessionId;
            return this;
        }

        /**
         * May be called repeatedly; each call returns a separate object holding the values set so
         * far.
         */
        public TrackingPaymentData build() {
            return new TrackingPaymentData(this);
        }
    }
}
