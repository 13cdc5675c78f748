package vn.weldalia.sdk.analytic.network.http;

import javax.net.ssl.HttpsURLConnection;

public final class HttpResponse {

    /** The response of a request that could not be made. */
    public static final HttpResponse EMPTY = new HttpResponse(-1, "", "", null);

    private final int mCode;

    private final String mMessage;

    /**
     * Null for EMPTY; close() then does nothing.
     */
    private final HttpsURLConnection mConnection;

    HttpResponse(int code, String message, String contentType, HttpsURLConnection connection) {
        mCode = code;
        mMessage = message;
        mConnection = connection;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /** Releases the connection behind this response. */
    public void close() {
        // A response without a connection, such as EMPTY, has nothing to release.
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
