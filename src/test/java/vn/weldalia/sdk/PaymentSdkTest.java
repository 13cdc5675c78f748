/*
 * Tests the payment SDK's public calls under Robolectric. setUp points tracking at a new server
 * and initialises the SDK for APP_ID in sandbox, then builds an activity; tearDown undoes both, so
 * each test starts from the same state. Apps are registered on the device through install, with a
 * version and the link schemes they open. Which app payOrder chose, and with what link, is read
 * from the intent the activity started. Tracking events are read in the order sent through event.
 * Listener callbacks are recorded as strings in calls, so a whole sequence compares as one list.
 */
package vn.weldalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stub.PaymentTrackingServer;
import vn.weldalia.sdk.analytic.Analytics;
import vn.weldalia.sdk.analytic.network.http.DefaultHttpClient;
import vn.weldalia.sdk.analytic.network.http.HttpMethod;
import vn.weldalia.sdk.analytic.network.http.HttpRequest;
import vn.weldalia.sdk.analytic.network.http.HttpResponse;
import vn.weldalia.sdk.interfaces.MerchantService;
import vn.weldalia.sdk.listeners.PayOrderListener;

@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest {

    static final int APP_ID = 2553;
    /**
     * Package name of the messenger app, the only app other than the wallet that payOrder opens in
     * these tests.
     */
    static final String MESSENGER = "com.zing.zalo";
    /**
     * The merchant's redirect address, which the SDK puts in the outgoing link and on which
     * results come back.
     */
    static final String REDIRECT = "merchant://result";

    final List<String> calls = new ArrayList<>();
    /**
     * Each callback becomes one string of outcome or error, token and appTransId, joined by
     * spaces. An empty token and appTransId show as a doubled space, as in "FAIL  ".
     */
    final PayOrderListener listener = new PayOrderListener() {
        @Override public void onPaymentSucceeded(String transactionId, String zpTransToken, String appTransId) {
            calls.add("succeeded " + transactionId + " " + zpTransToken + " " + appTransId);
        }
        @Override public void onPaymentCanceled(String zpTransToken, String appTransId) {
            calls.add("canceled " + zpTransToken + " " + appTransId);
        }
        @Override public void onPaymentError(ZaloPayError error, String zpTransToken, String appTransId) {
            calls.add(error + " " + zpTransToken + " " + appTransId);
        }
    };
    PaymentTrackingServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new PaymentTrackingServer();
        Environment.setTrackingUrl(server.url());
        // init runs before every test, so tests call getInstance straight away.
        ZaloPaySDK.init(APP_ID, Environment.SANDBOX);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ZaloPaySDK.tearDown();
        Environment.setTrackingUrl("");
        server.close();
    }

    /** Installs an app (the host's) whose activity opens VIEW links of these schemes. */
    static void install(Activity activity, String packageName, String versionName, String... schemes) {
        // The versionName set here decides the link form: a wallet at 4.12.0 gets the https link,
        // and one at 4.11.9 gets its own-scheme link.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // An activity named after the package plus ".Main" is added so intents can resolve to the
        // package.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** The next event the tracking server received: checks its id, returns its properties. */
    JSONObject event(String eventId) throws Exception {
        // Events are taken in arrival order, so a test must read every earlier event before
        // checking a later one, as p3 does.
        JSONObject event = new JSONObject(server.nextEvent());
        assertEquals(eventId, event.getString("event_id"));
        // Every event must carry the SDK's current session id.
        assertEquals(Analytics.getCurrentSessionId(), event.getString("session_id"));
        return event.getJSONObject("properties");
    }

    Uri pay() {
        ZaloPaySDK.getInstance().payOrder(activity, "tok", REDIRECT, listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns null when payOrder started nothing, as when no payment app is installed or the
        // input is refused.
        return started == null ? null : started.getData();
    }

    String startedLink() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void p1_initOnceThenTearDown() {
        MerchantService service = ZaloPaySDK.getInstance();
        // A second init with other values is ignored: the instance is the same and the environment
        // stays sandbox.
        ZaloPaySDK.init(APP_ID + 1, Environment.PRODUCTION);
        assertSame(service, ZaloPaySDK.getInstance());
        assertFalse(Environment.isProduction());
        ZaloPaySDK.tearDown();
        // After tearDown there is no instance, and getInstance throws a NullPointerException.
        assertThrows(NullPointerException.class, ZaloPaySDK::getInstance);
    }

    @Test
    public void p2_payWithWalletOpensGoLinkAndTracks() throws Exception {
        // The wallet at 4.12.0 handles both https and its own scheme. The https link is chosen,
        // and the intent is aimed at the wallet package.
        install(activity, Environment.getZaloPayAppPackageName(), "4.12.0", "https", "zalopay");
        ZaloPaySDK.getInstance().payOrder(activity, "tok", REDIRECT, listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Environment.getZaloPayAppPackageName(), started.getPackage());
        Uri link = started.getData();
        assertEquals("go.weldalia.vn", link.getHost());
        assertEquals(String.valueOf(APP_ID), link.getQueryParameter("appid"));
        assertEquals("tok", link.getQueryParameter("zptranstoken"));
        // redirecturl is Base64 of REDIRECT. STZClickID is the tracking session id, which ties the
        // click to later events.
        assertEquals(REDIRECT, new String(Base64.decode(link.getQueryParameter("redirecturl"), Base64.DEFAULT)));
        assertEquals(Analytics.getCurrentSessionId(), link.getQueryParameter("STZClickID"));
        // The open is tracked with destination_app ZPA. No listener callback fires until a result
        // comes back.
        JSONObject props = event("03.1000.002");
        assertEquals("ZPA", props.getString("destination_app"));
        assertEquals(APP_ID, props.getInt("app_id"));
        assertEquals("tok", props.getString("zp_trans_token"));
        assertTrue(calls.isEmpty());

        // A redirect address whose base64 form holds a '+' reaches the wallet intact.
        String redirect = "merchant://result?shop=~an";
        ZaloPaySDK.getInstance().payOrder(activity, "tok", redirect, listener);
        link = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(redirect, new String(Base64.decode(link.getQueryParameter("redirecturl"), Base64.DEFAULT)));
    }

    @Test
    public void formEncodedRequestSendsItsQueryAsTheBody() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // With a form content type, the client sends the query string as the POST body; the server
        // returns that body as its next event.
        HttpResponse response = DefaultHttpClient.Factory.create().execute(
                new HttpRequest(HttpMethod.POST, server.url(), "a=1&b=2", headers, null, 5000, 5000));
        // The code is read after close and is still 200.
        response.close();
        assertEquals(200, response.getCode());
        assertEquals("a=1&b=2", server.nextEvent());
    }

    @Test
    public void olderWalletGetsV1Link() throws Exception {
        install(activity, Environment.getZaloPayAppPackageName(), "4.11.9", "https", "zalopay");
        Uri link = pay();
        // Below 4.12.0 the wallet gets its own-scheme link, with the token as a plain query
        // parameter.
        assertEquals("zalopay", link.getScheme());
        assertEquals("tok", link.getQueryParameter("zptranstoken"));
        assertEquals("ZPA", event("03.1000.002").getString("destination_app"));
    }

    @Test
    public void onlyMessengerGetsLinkWithBase64Order() throws Exception {
        // Only the messenger is installed, and only for https.
        install(activity, MESSENGER, "1.0", "https");
        Uri link = pay();
        assertEquals("zalo.me", link.getHost());
        assertEquals(Analytics.getCurrentSessionId(), link.getQueryParameter("STZClickID"));
        // The order parameter is Base64 of a JSON object that holds appid, zptranstoken and
        // redirecturl unencoded.
        JSONObject order = new JSONObject(new String(Base64.decode(link.getQueryParameter("order"), Base64.DEFAULT)));
        assertEquals(APP_ID, order.getInt("appid"));
        assertEquals("tok", order.getString("zptranstoken"));
        assertEquals(REDIRECT, order.getString("redirecturl"));
        // This open is tracked as ZPI instead of ZPA.
        assertEquals("ZPI", event("03.1000.002").getString("destination_app"));
    }

    @Test
    public void noPaymentAppIsReported() throws Exception {
        // With nothing installed no activity starts, so pay returns null.
        assertNull(pay());
        // The listener gets PAYMENT_APP_NOT_FOUND with the token and an empty appTransId. The open
        // is still tracked, as NoApp.
        assertEquals("[PAYMENT_APP_NOT_FOUND tok ]", calls.toString());
        assertEquals("NoApp", event("03.1000.002").getString("destination_app"));
    }

    @Test
    public void invalidInputFails() {
        // A null activity gives FAIL with an empty token and appTransId, even though "tok" was
        // passed.
        ZaloPaySDK.getInstance().payOrder(null, "tok", REDIRECT, listener);
        // A null order passed to PaymentHelper gives INPUT_IS_INVALID.
        new PaymentHelper(listener).execute(activity, null);
        // A finished activity makes the next pay end in FAIL, again with empty token and
        // appTransId.
        activity.finish();
        pay();
        assertEquals("[FAIL  , INPUT_IS_INVALID  , FAIL  ]", calls.toString());
    }

    @Test
    public void p3_resultDeepLinkSucceedsAndTracks() throws Exception {
        // https alone is enough for the wallet's 4.12.0 link.
        install(activity, Environment.getZaloPayAppPackageName(), "4.12.0", "https");
        pay();
        // The open event is read first, so the next event is the result.
        event("03.1000.002");
        ZaloPaySDK.getInstance().onResult(Uri.parse(REDIRECT
                + "?code=1&zpTransToken=tok&appTransID=at1&transactionId=tx1&zaloPayId=u1&ZTSClickID=s1"));
        // code=1 calls onPaymentSucceeded with the transactionId, zpTransToken and appTransID from
        // the query.
        assertEquals("[succeeded tx1 tok at1]", calls.toString());
        JSONObject props = event("03.1000.003");
        assertEquals(1, props.getInt("status_code"));
        assertEquals(APP_ID, props.getInt("app_id"));
        assertEquals("tx1", props.getString("transaction_id"));
        // ZTSClickID from the redirect is tracked as app_session_id.
        assertEquals("s1", props.getString("app_session_id"));
    }

    @Test
    public void resultCodesOtherThanSuccess() throws Exception {
        MerchantService service = ZaloPaySDK.getInstance();
        // Nothing is installed, so the first entry in calls is PAYMENT_APP_NOT_FOUND.
        service.payOrder(activity, "tok", REDIRECT, listener);
        event("03.1000.002");
        service.onResult(Uri.parse(REDIRECT + "?code=4&zpTransToken=tok&appTransID=at1"));
        service.onResult(Uri.parse(REDIRECT + "?code=-2&zpTransToken=tok&appTransID=at1"));
        service.onResult(Uri.parse(REDIRECT + "?code=abc&zpTransToken=tok&appTransID=at1"));
        // code=4 gives canceled and -2 gives FAIL, both with the query's token and appTransID. A
        // code that is not a number gives FAIL with empty token and appTransId.
        assertEquals("[PAYMENT_APP_NOT_FOUND tok , canceled tok at1, FAIL tok at1, FAIL  ]", calls.toString());
        assertEquals(4, event("03.1000.003").getInt("status_code"));
        assertEquals(-2, event("03.1000.003").getInt("status_code"));
        // Every result is tracked, the unparseable one included; the third event is read only to
        // check its id.
        event("03.1000.003");
    }

    @Test
    public void versionCompare() {
        assertEquals(0, VersionHelper.compare("4.12.0", "4.12.0"));
        assertEquals(0, VersionHelper.compare("4.12", "4.12.0"));
        assertTrue(VersionHelper.compare("4.12.1", "4.12") > 0);
        assertTrue(VersionHelper.compare("4.12", "4.12.0.1") < 0);
        // 9 < 12 as numbers, so "4.9.9" is lower even though it sorts higher as text.
        assertTrue(VersionHelper.compare("4.9.9", "4.12.0") < 0);
        assertTrue(VersionHelper.compare("10.0", "4.12.0") > 0);
        // Any version is higher than an empty one.
        assertTrue(VersionHelper.compare("4.12.0", "") > 0);
    }

    @Test
    public void p4_storePagesAndH5Pages() {
        // Neither a store app nor a browser: nothing opens, and nothing throws, from any context.
        Application application = activity.getApplication();
        // checkActivities(true) makes startActivity throw when no app resolves the intent. The
        // call must return without throwing and start nothing.
        shadowOf(application).checkActivities(true);
        Utils.showZaloPayOnPlayStore(application);
        assertNull(shadowOf(application).getNextStartedActivity());
        // An https handler is enough: the store page opens as a web link.
        install(activity, "browser.app", "1.0", "https");
        Utils.showZaloPayOnPlayStore(application);
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=vn.com.vng.zalopay", browser.getDataString());
        // The call is started from the application context, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
        shadowOf(application).checkActivities(false);
        install(activity, "store.app", "1.0", "market");
        // With an app that handles market links, the messenger's store page opens through that
        // scheme, with CLEAR_TOP added to NEW_TASK.
        Utils.showZaloOnPlayStore(activity);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + MESSENGER, market.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags());

        // The sandbox environment set in setUp selects the sandbox cashier and binding hosts.
        Utils.navigateToH5Cashier(activity, "o1", "e1");
        assertEquals("https://sbgateway.weldalia.vn/pay?order=o1&env=e1", startedLink());
        Utils.navigateToH5Binding(activity, "b1");
        assertEquals("https://sb-binding.weldalia.vn?binding_token=b1", startedLink());
        // Switches the environment for the calls that follow, which then use the production hosts.
        Environment.PRODUCTION.apply();
        Utils.navigateToH5Cashier(activity, "o1", "e1");
        assertEquals("https://gateway.weldalia.vn/pay?order=o1&env=e1", startedLink());
        Utils.navigateToH5Binding(activity, "b1");
        assertEquals("https://binding.weldalia.vn?binding_token=b1", startedLink());
    }
}
