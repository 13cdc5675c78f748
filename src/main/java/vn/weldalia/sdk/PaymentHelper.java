/*
 * Starts a payment for a PaymentModel by opening an external app through a deep link, then turns
 * the result URI that comes back into one listener callback, sending an analytics event before the
 * launch and another on the result. execute checks the activity and the model, then on the UI
 * thread prefers the package returned by Environment.getZaloPayAppPackageName, falls back to the
 * com.zing.zalo package checked by Utils.isZaloInstalled, and otherwise reports
 * PAYMENT_APP_NOT_FOUND. onResult maps code 1 to success, code 4 to cancel and anything else to
 * FAIL. One TrackingPaymentData.Builder is shared by both methods, so the appId, user agent and
 * SDK version set before a launch also appear in the result event sent by the same instance.
 */
package vn.weldalia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vn.weldalia.sdk.analytic.Analytics;
import vn.weldalia.sdk.analytic.data.TrackingPaymentData;
import vn.weldalia.sdk.analytic.utils.PlatformUtils;
import vn.weldalia.sdk.interfaces.BusinessHelper;
import vn.weldalia.sdk.listeners.PayOrderListener;
import vn.weldalia.sdk.models.BaseModel;
import vn.weldalia.sdk.models.PaymentModel;

final class PaymentHelper implements BusinessHelper {

    /**
     * Positional format: %1$d takes the int appId and %2$s the transaction token; buildAppUri uses
     * it when the installed app's version is below the go-link threshold.
     */
    private static final String PAY_URI_V1 = "zalopay://weldalia.vn?appid=%1$d&zptranstoken=%2$s";

    private static final String PAY_URI_V2 = "zalopay.api.v2://pay?appid=%1$d&zptranstoken=%2$s&redirecturl=%3$s&STZClickID=%4$s&source=app";

    /**
     * buildAppUri fills the four placeholders in the order appId, token, redirect URL and session
     * id; the redirect URL must already be Base64-encoded and then URI-escaped, because Base64
     * output can contain '+', '/' and '=', which would otherwise break the query.
     */
    private static final String PAY_GO_URI = "https://go.weldalia.vn/f/pay?appid=%1$d&zptranstoken=%2$s&redirecturl=%3$s&STZClickID=%4$s&source=app";

    /**
     * Receives the outcome of execute and onResult; onResult returns without doing anything when
     * it is null.
     */
    private final PayOrderListener mPayListener;

    /**
     * Built once per helper with the SDK version preset. Every setter call mutates this shared
     * builder, so values stay until they are overwritten, and each build() snapshot reflects
     * everything set so far, including values from earlier calls.
     */
    private final TrackingPaymentData.Builder mTrackingDataBuilder = TrackingPaymentData.newBuilder().setSdkVersion(PlatformUtils.getVersionName());

    PaymentHelper(PayOrderListener listener) {
        mPayListener = listener;
    }

    @Override
    public void execute(final Activity activity, BaseModel model) {
        // A finishing activity cannot host the launch; the error carries an empty token and an
        // empty app transaction id because nothing has been read yet.
        if (activity == null || activity.isFinishing()) {
            mPayListener.onPaymentError(ZaloPayError.FAIL, "", "");
            Logger.e("Activity is null or finishing.");
            return;
        }

        // A null model also fails instanceof, so it ends here with INPUT_IS_INVALID rather than a
        // cast exception.
        if (!(model instanceof PaymentModel)) {
            mPayListener.onPaymentError(ZaloPayError.INPUT_IS_INVALID, "", "");
            Logger.e("Input is invalid.");
            return;
        }

        final PaymentModel data = (PaymentModel) model;
        // Set before the branch so that the pre-launch event of every destination, including
        // NoApp, carries these values.
        mTrackingDataBuilder.setAppId(data.appId);
        mTrackingDataBuilder.setZpTransToken(data.zpTransToken);
        mTrackingDataBuilder.setUserAgent(PlatformUtils.getUserAgent(activity));

        try {
            // runOnUiThread runs the body at once when the caller is already on the UI thread and
            // posts it otherwise, so the catch below only sees exceptions raised synchronously,
            // not ones from a posted run.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Order matters: when both apps are installed, this first branch always wins.
                    if (Utils.isZaloPayInstalled(activity)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Pinning the package keeps the deep link from resolving to another
                        // handler of the same scheme.
                        intent.setPackage(Environment.getZaloPayAppPackageName());
                        intent.setData(buildAppUri(activity, data));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        mTrackingDataBuilder.setDestinationApp("ZPA");
                        // The event is sent before the launch. safeStartActivity returns silently
                        // when nothing resolves the intent, so the event is recorded even when no
                        // activity opens and no callback fires.
                        trackingBeforeExecuteBusiness(mTrackingDataBuilder.build());

                        Utils.safeStartActivity(activity, intent);
                    } else if (Utils.isZaloInstalled(activity)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // No package is set, so whichever app handles this https link resolves it.
                        intent.setData(buildZpiUri(data));

                        mTrackingDataBuilder.setDestinationApp("ZPI");
                        trackingBeforeExecuteBusiness(mTrackingDataBuilder.build());

                        Utils.safeStartActivity(activity, intent);
                    } else {
                        mTrackingDataBuilder.setDestinationApp("NoApp");
                        trackingBeforeExecuteBusiness(mTrackingDataBuilder.build());

                        // The token is passed along so the caller can match the error to its
                        // order.
                        mPayListener.onPaymentError(ZaloPayError.PAYMENT_APP_NOT_FOUND, data.zpTransToken, "");
                    }
                }
            });
        } catch (Exception e) {
            mPayListener.onPaymentError(ZaloPayError.FAIL, data.zpTransToken, "");
            Logger.e(e.toString());
        }
    }

    @Override
    public void onResult(Uri result) {
        if (mPayListener == null) {
            return;
        }

        // A missing or empty code comes back as "", which parseInt rejects just as it rejects
        // "abc", so both cases reach the catch below.
        final String resultCode = Utils.safeGetQueryParam(result, "code");
        int code;
        try {
            code = Integer.parseInt(resultCode);
            // Set only after a successful parse; the failure path builds its event with whatever
            // status code the builder already held.
            mTrackingDataBuilder.setStatusCode(code);
        } catch (NumberFormatException e) {
            // No other parameters have been read yet, so the event goes out with an empty
            // zaloPayId.
            trackingReceiveResult(mTrackingDataBuilder.build(), "");
            mPayListener.onPaymentError(ZaloPayError.FAIL, "", "");
            Logger.e(e.toString());
            return;
        }

        // Keys are case-sensitive, and each missing value becomes "", so the callbacks never
        // receive null from these reads.
        final String zpTransToken = Utils.safeGetQueryParam(result, "zpTransToken");
        final String appTransId = Utils.safeGetQueryParam(result, "appTransID");
        String zaloPayId = Utils.safeGetQueryParam(result, "zaloPayId");
        String appSessionId = Utils.safeGetQueryParam(result, "ZTSClickID");

        mTrackingDataBuilder.setZpTransToken(zpTransToken);
        mTrackingDataBuilder.setAppTransId(appTransId);
        mTrackingDataBuilder.setAppSessionId(appSessionId);

        // 4 = canceled by user
        if (code == 4) {
            // transactionId is not read for a cancel, so the builder keeps any value set by an
            // earlier result.
            trackingReceiveResult(mTrackingDataBuilder.build(), zaloPayId);
            mPayListener.onPaymentCanceled(zpTransToken, appTransId);
            return;
        }

        final String transactionId = Utils.safeGetQueryParam(result, "transactionId");
        mTrackingDataBuilder.setTransactionId(transactionId);

        // 1 = success
        if (code != 1) {
            trackingReceiveResult(mTrackingDataBuilder.build(), zaloPayId);
            mPayListener.onPaymentError(ZaloPayError.FAIL, zpTransToken, appTransId);
            Logger.e("Payment failed with code %s", code);
            return;
        }

        trackingReceiveResult(mTrackingDataBuilder.build(), zaloPayId);
        // Reached only for code 1; the argument order is transaction id, token, then app
        // transaction id.
        mPayListener.onPaymentSucceeded(transactionId, zpTransToken, appTransId);
    }

    private Uri buildAppUri(Activity activity, PaymentModel data) {
        int appId = data.appId;
        String zpTransToken = data.zpTransToken;
        if (Utils.isSupportGoLink(activity)) {
            // An empty or null redirectUrl becomes "" here, which leaves redirecturl= empty in the
            // link.
            String encodedRedirectUrl = Uri.encode(Utils.encodeBase64(data.redirectUrl));
            return Uri.parse(String.format(Locale.getDefault(), PAY_GO_URI, appId, zpTransToken, encodedRedirectUrl, Analytics.getCurrentSessionId()));
        }
        return Uri.parse(String.format(Locale.getDefault(), PAY_URI_V1, appId, zpTransToken));
    }

    private Uri buildZpiUri(PaymentModel data) {
        // The order travels as the Base64 text of a JSON object, and appendQueryParameter in the
        // builders percent-encodes it, so no manual escaping is needed.
        String order = encodeData(data);
        return ZpiPayUriBuilder
                .newBuilder()
                .setOrder(order)
                .setSource("app")
                .setSessionId(Analytics.getCurrentSessionId())
                .build();
    }

    /**
     * Serializes appid, zptranstoken and redirecturl into JSON, then encodes it as Base64 with
     * NO_WRAP so the output has no line breaks inside a URL parameter. JSONObject.put with a null
     * value removes the key, so a null redirectUrl leaves redirecturl out. A JSONException is only
     * logged, and the partial object is still encoded.
     */
    private String encodeData(PaymentModel data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", data.appId);
            jsonObject.put("zptranstoken", data.zpTransToken);
            jsonObject.put("redirecturl", data.redirectUrl);
        } catch (JSONException e) {
            Logger.e(e.toString());
        }
        return Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Snapshot of the launch-time fields plus the current wall-clock time; status and transaction
     * fields are only sent in the result event.
     */
    private void trackingBeforeExecuteBusiness(TrackingPaymentData trackingData) {
        Map<String, Object> trackingProperties = new HashMap<>();
        trackingProperties.put(TrackingPaymentData.FIELD_APP_ID, trackingData.getAppId());
        trackingProperties.put(TrackingPaymentData.FIELD_ZP_TRANS_TOKEN, trackingData.getZpTransToken());
        trackingProperties.put(TrackingPaymentData.FIELD_SDK_VERSION, trackingData.getSdkVersion());
        trackingProperties.put(TrackingPaymentData.FIELD_TIME_STAMP, System.currentTimeMillis());
        trackingProperties.put(TrackingPaymentData.FIELD_USER_AGENT, trackingData.getUserAgent());
        trackingProperties.put(TrackingPaymentData.FIELD_DESTINATION_APP, trackingData.getDestinationApp());
        Analytics.trackEvent("03.1000.002", "", trackingProperties);
    }

    /**
     * Result event; zaloPayId goes to trackEvent as a separate argument rather than into the
     * property map, and it is "" when the result carried none.
     */
    private void trackingReceiveResult(TrackingPaymentData trackingData, String zaloPayId) {
        Map<String, Object> trackingProperties = new HashMap<>();
        trackingProperties.put(TrackingPaymentData.FIELD_APP_ID, trackingData.getAppId());
        trackingProperties.put(TrackingPaymentData.FIELD_ZP_TRANS_TOKEN, trackingData.getZpTransToken());
        trackingProperties.put(TrackingPaymentData.FIELD_SDK_VERSION, trackingData.getSdkVersion());
        trackingProperties.put(TrackingPaymentData.FIELD_APP_TRANS_ID, trackingData.getAppTransId());
        trackingProperties.put(TrackingPaymentData.FIELD_TRANSACTION_ID, trackingData.getTransactionId());
        trackingProperties.put(TrackingPaymentData.FIELD_STATUS_CODE, trackingData.getStatusCode());
        trackingProperties.put(TrackingPaymentData.FIELD_TIME_STAMP, System.currentTimeMillis());
        trackingProperties.put(TrackingPaymentData.FIELD_USER_AGENT, trackingData.getUserAgent());
        trackingProperties.put(TrackingPaymentData.FIELD_APP_SESSION_ID, trackingData.getAppSessionId());
        Analytics.trackEvent("03.1000.003", zaloPayId, trackingProperties);
    }

    /**
     * The fluent setters return this so calls can chain. newBuilder picks the subclass from
     * Environment.isProduction, so the environment must already be applied, as ZaloPaySDK's
     * constructor does through env.apply().
     */
    private static abstract class ZpiPayUriBuilder {

        String mOrder;

        String mSource;

        String mSessionId;

        ZpiPayUriBuilder setOrder(String order) {
            this.mOrder = order;
            return this;
        }

        ZpiPayUriBuilder setSource(String source) {
            this.mSource = source;
            return this;
        }

        ZpiPayUriBuilder setSessionId(String sessionId) {
            this.mSessionId = sessionId;
            return this;
        }

        abstract Uri build();

        static ZpiPayUriBuilder newBuilder() {
            if (Environment.isProduction()) {
                return new ZpiPayProductionUriBuilder();
            }

            return new ZpiPaySandBoxUriBuilder();
        }

    }

    /**
     * Sends the same query parameters as the production builder; only the base link differs.
     */
    private static class ZpiPaySandBoxUriBuilder extends ZpiPayUriBuilder {

        static final String BASE_URL = "https://zalo.me/qr/jp/y0kv66k1gs";

        private ZpiPaySandBoxUriBuilder() {
        }

        @Override
        Uri build() {
            return Uri.parse(BASE_URL)
                    .buildUpon()
                    .appendQueryParameter("order", mOrder)
                    .appendQueryParameter("source", mSource)
                    .appendQueryParameter("STZClickID", mSessionId)
                    .build();
        }

    }

    private static class ZpiPayProductionUriBuilder extends ZpiPayUriBuilder {

        static final String BASE_URL = "https://zalo.me/qr/jp/nibvlsoj2j";

        private ZpiPayProductionUriBuilder() {
        }

        @Override
        Uri build() {
            return Uri.parse(BASE_URL)
                    .buildUpon()
                    .appendQueryParameter("order", mOrder)
                    .appendQueryParameter("source", mSource)
                    .appendQueryParameter("STZClickID", mSessionId)
                    .build();
        }

    }

}
