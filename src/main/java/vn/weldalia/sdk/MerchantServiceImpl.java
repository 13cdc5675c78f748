/*
 * Pays orders for one app id. payOrder makes a fresh payment helper for each order and starts it.
 * onResult hands the result URI to the latest helper, or only logs a warning if payOrder has not
 * been called yet.
 */
package vn.weldalia.sdk;

import android.app.Activity;
import android.net.Uri;

import vn.weldalia.sdk.interfaces.BusinessHelper;
import vn.weldalia.sdk.interfaces.MerchantService;
import vn.weldalia.sdk.listeners.PayOrderListener;
import vn.weldalia.sdk.models.PaymentModel;

final class MerchantServiceImpl implements MerchantService {

    private final int mAppId;

    private BusinessHelper mPaymentHelper;

    MerchantServiceImpl(int appId) {
        mAppId = appId;
    }

    @Override
    public void payOrder(Activity activity, String zpTransToken, String redirectUrl, PayOrderListener listener) {
        // Only the latest order's helper is kept.
        mPaymentHelper = new PaymentHelper(listener);
        mPaymentHelper.execute(activity, new PaymentModel(mAppId, zpTransToken, redirectUrl));
    }

    @Override
    public void onResult(Uri result) {
        if (mPaymentHelper == null) {
            Logger.w("No order is being paid.");
            return;
        }

        mPaymentHelper.onResult(result);
    }
}
