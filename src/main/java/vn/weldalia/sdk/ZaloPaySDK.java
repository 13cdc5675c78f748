/*
 * Holds one process-wide SDK instance: init applies the environment, builds the merchant service
 * and starts analytics. getInstance hands out that service, and it throws before init has run or
 * after tearDown.
 */
package vn.weldalia.sdk;

import vn.weldalia.sdk.analytic.Analytics;
import vn.weldalia.sdk.interfaces.MerchantService;

public final class ZaloPaySDK {

    private static ZaloPaySDK INSTANCE;

    private final MerchantService mMerchantService;

    public static MerchantService getInstance() {
        if (INSTANCE == null) {
            throw new NullPointerException("SDK is not initialize.");
        }

        return INSTANCE.mMerchantService;
    }

    public static void init(int appId, Environment env) {
        // A repeated init keeps the first appId and environment and only logs a warning.
        if (INSTANCE != null) {
            Logger.w("SDK is initialized.");
            return;
        }

        INSTANCE = new ZaloPaySDK(appId, env);
        Analytics.initialize();
    }

    public static void tearDown() {
        INSTANCE = null;
    }

    private ZaloPaySDK(int appId, Environment env) {
        // Applied first so that later Environment.isProduction checks, such as the builder choice
        // in PaymentHelper, see the chosen environment.
        env.apply();
        mMerchantService = new MerchantServiceImpl(appId);
    }

}
