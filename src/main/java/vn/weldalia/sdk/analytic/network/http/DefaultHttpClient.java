/*
 * Sends analytics HTTP requests over HttpsURLConnection, taking a GET path or a body-writing path
 * depending on the request method. The constructor builds one TLS socket factory, and every
 * connection reuses it through enableTls. Both paths set headers, timeouts and the socket factory
 * before connecting. They wrap the status, message, content type and open connection in an
 * HttpResponse, or log the error and return HttpResponse.EMPTY instead of throwing.
 */
package vn.weldalia.sdk.analytic.network.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import vn.weldalia.sdk.Logger;
import vn.weldalia.sdk.analytic.network.tls.SSLSocketFactoryHelper;
import vn.weldalia.sdk.analytic.utils.Charsets;

public class DefaultHttpClient implements HttpClient {

    /**
     * Null when SSLSocketFactoryHelper could not build a factory; connections then keep the
     * platform default.
     */
    private final SSLSocketFactory mTlsSocketFactory;

    /**
     * Package-private, so outside code gets instances through Factory.create.
     */
    DefaultHttpClient(){
        mTlsSocketFactory = SSLSocketFactoryHelper.enableTlsSocketFactory();
    }

    public static final class Factory {

        public static HttpClient create(){

            return new DefaultHttpClient();

        }
    }

    @Override
    public HttpResponse execute(HttpRequest request) {

        // Every method other than GET, not only POST, takes the body-writing path.
        if (request.getMethod() == HttpMethod.GET) {

            return executeGet(request);

        } else {

            return executePost(request);
        }
    }

    private HttpResponse executeGet(HttpRequest request) {

        try {

            String method = request.getMethod().getName();

            URL url = new URL(getFullUrl(request));

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

            setHeaders(connection, request.getHeaders());

            enableTls(connection);

            connection.setRequestMethod(method);
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());

            connection.setDoInput(true);

            connection.connect();

            // Reading the response code sends the request and waits for the reply; the connection
            // is passed on still open.
            return new HttpResponse(connection.getResponseCode(),
                    connection.getResponseMessage(),
                    connection.getContentType(),
                    connection);

        } catch (Exception exception) {

            Logger.e(exception.toString());
        }

        return HttpResponse.EMPTY;


    }

    private HttpResponse executePost(HttpRequest request) {

        try {

            Map<String, String> headers = request.getHeaders();

            URL url = new URL(request.getUrl());

            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

            enableTls(connection);

            setHeaders(connection, headers);

            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());

            connection.setDoInput(true);
            // No setRequestMethod call is made on this path; enabling output makes
            // HttpURLConnection send POST.
            connection.setDoOutput(true);

            // Form-encoded requests send the query string as the body
            String contentType = headers.get("Content-Type");
            // Matched by prefix, so a value with a parameter such as "; charset=UTF-8" still
            // counts as form-encoded.
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {

                setBody(connection, request.getQuery().getBytes(Charsets.UTF_8));

            } else {

                setBody(connection, request.getBody().getContent());

            }

            // getOutputStream in setBody has already connected, so this call has no further
            // effect.
            connection.connect();

            return new HttpResponse(connection.getResponseCode(),
                    connection.getResponseMessage(),
                    connection.getContentType(),
                    connection);

        } catch (Exception exception) {

            Logger.e(exception.toString());
        }

        return HttpResponse.EMPTY;
    }

    /**
     * Route "/e" with query "a=1" becomes "/e?a=1"; a route that already holds '?' gets the query
     * appended with no separator added.
     */
    private String getFullUrl(HttpRequest request) {

        String routePath = request.getUrl();
        String queryString = request.getQuery();

        StringBuilder urlWithParam = new StringBuilder(routePath);

        if (!routePath.contains("?")) {
            urlWithParam.append('?');
        }
        urlWithParam.append(queryString);

        return urlWithParam.toString();

    }

    private void setHeaders(HttpsURLConnection conn, Map<String, String> headers) {

        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }

    }

    /**
     * Opening the output stream connects, so headers, timeouts and the socket factory must already
     * be set.
     */
    private void setBody(HttpsURLConnection conn, byte[] body) throws IOException {

        OutputStream stream = conn.getOutputStream();
        stream.write(body);
        stream.flush();
        stream.close();

    }

    private void enableTls(HttpsURLConnection connection){

        if(mTlsSocketFactory != null) {

            connection.setSSLSocketFactory(mTlsSocketFactory);

        }
    }
}
