/*
 * Immutable inputs of one payment: the app id, the order's trans token and the redirect URL, as
 * built by MerchantServiceImpl.payOrder.
 */
package vn.weldalia.sdk.models;

public final class PaymentModel extends BaseModel {

    public final int appId;

    public final String zpTransToken;

    public final String redirectUrl;

    public PaymentModel(int appId, String zpTransToken, String redirectUrl) {
        this.appId = appId;
        this.zpTransToken = zpTransToken;
        this.redirectUrl = redirectUrl;
    }
}
