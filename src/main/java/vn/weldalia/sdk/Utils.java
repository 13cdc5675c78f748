/*
 * Static helpers shared by the SDK. They detect installed apps and the installed version of the
 * payment package, launch intents without crashing when nothing handles them, and read query
 * parameters with "" as the default. They also open store pages, or web pages whose host switches
 * on Environment.isProduction. PaymentHelper relies on isZaloPayInstalled, isZaloInstalled,
 * isSupportGoLink, safeStartActivity, encodeBase64 and safeGetQueryParam.
 */
package vn.weldalia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.List;

public final class Utils {

    private Utils() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Instantiate is not allow.");
    }

    public static boolean isZaloPayInstalled(Activity activity) {
        return isAppInstalled(activity.getApplicationContext(), Environment.getZaloPayAppPackageName());
    }

    public static boolean isZaloInstalled(Activity activity) {
        return isAppInstalled(activity.getApplicationContext(), "com.zing.zalo");
    }

    /**
     * Compares the installed versionName with 4.12.0 through VersionHelper: "4.12.0" gives 0 and
     * "4.13.1" gives 1, both true, while "4.11.9" gives -1, which is false.
     */
    public static boolean isSupportGoLink(Activity activity) {
        return VersionHelper.compare(getZPVersionName(activity), "4.12.0") >= 0;
    }

    public static void showZaloOnPlayStore(Context context) {
        navigateToPlayStore(context, "com.zing.zalo");
    }

    public static void showZaloPayOnPlayStore(Context context) {
        navigateToPlayStore(context, Environment.getZaloPayAppPackageName());
    }

    public static void safeStartActivity(Context context, Intent intent) {
        // Returns silently when no activity resolves the intent, so callers get no signal that the
        // launch failed.
        if (context == null || intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            return;
        }

        context.startActivity(intent);
    }

    public static String encodeBase64(String str) {
        // A null or empty input gives "" rather than an exception; otherwise the UTF-8 bytes are
        // encoded with NO_WRAP, keeping the output on one line.
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Never returns null: a null uri, an empty name, an absent parameter or an empty value all
     * give "".
     */
    public static String safeGetQueryParam(Uri uri, String name) {
        if (uri == null || TextUtils.isEmpty(name)) {
            return "";
        }

        String value = uri.getQueryParameter(name);
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return value;
    }

    /**
     * Scans every installed application linearly; any exception, such as a package manager
     * failure, is logged and treated as not installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            List<ApplicationInfo> apps = getInstalledApps(context);
            for (ApplicationInfo app : apps) {
                if (TextUtils.equals(app.packageName, packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        return false;
    }

    private static List<ApplicationInfo> getInstalledApps(Context context) {
        return context.getPackageManager().getInstalledApplications(0);
    }

    /**
     * Returns "" when the package is not installed; the version string goes straight to
     * VersionHelper.compare.
     */
    private static String getZPVersionName(Activity activity) {
        String packageName = Environment.getZaloPayAppPackageName();
        try {
            PackageInfo packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.toString());
            return "";
        }
    }

    /**
     * Tries the market: link first. When no app handles it, falls back to the https store page in
     * a browser through safeStartActivity, which silently does nothing if that link also fails to
     * resolve.
     */
    private static void navigateToPlayStore(Context context, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%1$s", packageName)));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // setFlags replaces any existing flags before NEW_TASK is added, which a non-activity
            // context needs in order to start an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        safeStartActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%1$s", packageName))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // open by browser
    }

    public static void navigateToH5Cashier(Context context, String order, String env) {
        String url;

        // Production and sandbox differ only in host; order and env are appended as given.
        if (Environment.isProduction()) {
            url = "https://gateway.weldalia.vn/pay?order=" + order + "&env=" + env;
        } else {
            url = "https://sbgateway.weldalia.vn/pay?order=" + order + "&env=" + env;
        }

        try {
            // Unlike safeStartActivity, this does not resolve the intent first; a missing handler
            // surfaces as an ActivityNotFoundException, which is logged and swallowed.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.e(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as navigateToH5Cashier, with the binding token as the only
     * parameter.
     */
    public static void navigateToH5Binding(Context context, String bindingToken) {
        String url;

        if (Environment.isProduction()) {
            url = "https://binding.weldalia.vn?binding_token=" + bindingToken;
        } else {
            url = "https://sb-binding.weldalia.vn?binding_token=" + bindingToken;
        }

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.e(e.toString());
            e.printStackTrace();
        }
    }

}
