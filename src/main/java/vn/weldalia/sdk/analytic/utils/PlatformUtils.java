/*
 * Static helpers that give the WebView default user-agent string for a Context and a fixed SDK
 * version string.
 */
package vn.weldalia.sdk.analytic.utils;

import android.content.Context;
import android.webkit.WebSettings;

public final class PlatformUtils {

    private PlatformUtils(){
        throw new UnsupportedOperationException("Not allowed instantiate object");
    }

    public static String getUserAgent(Context context){

        return WebSettings.getDefaultUserAgent(context);

    }

    public static String getVersionName(){

        return "2.0.4";

    }
}
