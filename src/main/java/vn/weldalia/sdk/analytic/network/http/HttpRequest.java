/*
 * Immutable description of one HTTP request. The headers map and body array are stored as passed,
 * not copied, so changing them later changes the request.
 */
package vn.weldalia.sdk.analytic.network.http;

import java.util.Map;

public final class HttpRequest {

    private final HttpMethod mMethod;

    private final String mUrl;

    /**
     * Kept apart from the URL; Analytics passes an empty string.
     */
    private final String mQuery;

    private final Map<String, String> mHeaders;

    private final Body mBody;

    /**
     * Connect and read timeouts as given; Analytics passes its fifteen-second millisecond value
     * for both.
     */
    private final int mConnectTimeout;

    private final int mReadTimeout;

    public HttpRequest(HttpMethod method, String url, String query, Map<String, String> headers,
                       Body body, int connectTimeout, int readTimeout) {
        mMethod = method;
        mUrl = url;
        mQuery = query;
        mHeaders = headers;
        mBody = body;
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getQuery() {
        return mQuery;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public Body getBody() {
        return mBody;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * Holds the raw request bytes; the array is kept by reference.
     */
    public static final class Body {

        private final byte[] mContent;

        public Body(byte[] content) {
            mContent = content;
        }

        public byte[] getContent() {
            return mContent;
        }
    }
}
