/*
 * Walks the merchant flow end to end and prints each step instead of asserting. It points tracking
 * at a server and initialises the SDK, then installs a wallet app that opens https links. It pays
 * an order and passes the wallet's redirect back through onResult. The listener prints whichever
 * outcome onResult reports, and the two tracking events are printed last.
 */
package vn.weldalia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.PaymentTrackingServer;
import vn.weldalia.sdk.listeners.PayOrderListener;

/** The payment SDK as a merchant app uses it, with the wallet app installed on the device. */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void payAnOrder() throws Exception {
        // The server is closed by try-with-resources after tearDown has run.
        try (PaymentTrackingServer server = new PaymentTrackingServer()) {
            Environment.setTrackingUrl(server.url());
            ZaloPaySDK.init(2553, Environment.SANDBOX);

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // With a wallet at 4.12.0 that handles https, payOrder starts the wallet with its
            // link, as in the p2 test.
            PaymentSdkTest.install(activity, Environment.getZaloPayAppPackageName(), "4.12.0", "https");

            ZaloPaySDK.getInstance().payOrder(activity, "order-token-1", "merchant://result", new PayOrderListener() {
                @Override public void onPaymentSucceeded(String transactionId, String zpTransToken, String appTransId) {
                    System.out.println("listener: succeeded " + transactionId + " " + zpTransToken + " " + appTransId);
                }
                @Override public void onPaymentCanceled(String zpTransToken, String appTransId) {
                    System.out.println("listener: canceled " + zpTransToken + " " + appTransId);
                }
                @Override public void onPaymentError(ZaloPayError error, String zpTransToken, String appTransId) {
                    System.out.println("listener: error " + error + " " + zpTransToken + " " + appTransId);
                }
            });
            // The intent payOrder started from the activity holds the link the wallet was given.
            System.out.println("wallet app opened with: " + shadowOf(activity).getNextStartedActivity().getData());

            // The wallet app opens the merchant app's redirect link with the result.
            ZaloPaySDK.getInstance().onResult(Uri.parse("merchant://result?code=1&zpTransToken=order-token-1"
                    + "&appTransID=app-trans-1&transactionId=tx-1&zaloPayId=user-1"));

            // Two events are read: the one payOrder sent and the one onResult sent.
            for (int i = 0; i < 2; i++) {
                System.out.println("tracking server received: " + server.nextEvent());
            }
            // After tearDown, getInstance has no instance and the next init starts fresh.
            ZaloPaySDK.tearDown();
        }
    }
}
