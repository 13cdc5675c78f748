/*
 * Error kinds reported to PayOrderListener.onPaymentError.
 */
package vn.weldalia.sdk;

public enum ZaloPayError {

    FAIL,

    INPUT_IS_INVALID,

    PAYMENT_APP_NOT_FOUND
}
