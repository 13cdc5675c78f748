package vn.weldalia.sdk.interfaces;

import android.app.Activity;
import android.net.Uri;

import vn.weldalia.sdk.listeners.PayOrderListener;

/**
 * A result given to onResult goes to the order most recently started with payOrder.
 */
public interface MerchantService {

    /** Opens the wallet app (or the messenger app) to pay the order of this trans token. */
    void payOrder(Activity activity, String zpTransToken, String redirectUrl, PayOrderListener listener);

    /** Hands back the result deep link that the wallet app opened the merchant app with. */
    void onResult(Uri result);
}
