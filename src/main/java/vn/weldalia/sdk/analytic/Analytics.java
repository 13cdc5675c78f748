/*
 * Each trackEvent call checks the tracking address and the HTTP client, then builds a JSON event
 * with the current session id. It queues the POST on one daemon thread, so sends run one at a time
 * in call order. initialize must run first: until it sets the client, every event is dropped with
 * a warning, as it also is whenever the address is empty.
 */
package vn.weldalia.sdk.analytic;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import vn.weldalia.sdk.Environment;
import vn.weldalia.sdk.Logger;
import vn.weldalia.sdk.analytic.network.http.DefaultHttpClient;
import vn.weldalia.sdk.analytic.network.http.HttpClient;
import vn.weldalia.sdk.analytic.network.http.HttpMethod;
import vn.weldalia.sdk.analytic.network.http.HttpRequest;
import vn.weldalia.sdk.analytic.network.http.HttpResponse;
import vn.weldalia.sdk.analytic.utils.Charsets;

/**
 * Sends the SDK's tracking events, one JSON POST each, to the tracking address of
 * {@link Environment}, off the caller's thread.
 */
public final class Analytics {

    /**
     * Fifteen seconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A single worker keeps sends in submission order. Because it is a daemon, it does not keep
     * the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sdk-analytics");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile HttpClient sHttpClient;

    /**
     * Stays empty until initialize runs; each initialize call starts a new random session id.
     */
    private static volatile String sSessionId = "";

    private Analytics() {
        throw new UnsupportedOperationException("Not allowed instantiate object");
    }

    /** Starts a new session and makes the client the events are sent through. */
    public static void initialize() {
        sSessionId = UUID.randomUUID().toString();
        sHttpClient = DefaultHttpClient.Factory.create();
    }

    public static String getCurrentSessionId() {
        return sSessionId;
    }

    public static void trackEvent(final String eventId, String zaloPayId, Map<String, Object> properties) {
        final String url = Environment.getTrackingUrl();
        // The client is read once into a local, so the queued task uses the client that passed the
        // null check even if initialize replaces it later.
        final HttpClient client = sHttpClient;
        if (TextUtils.isEmpty(url) || client == null) {
            Logger.w("Event %s not sent: no tracking address or not initialized.", eventId);
            return;
        }

        final JSONObject event = new JSONObject();
        try {
            event.put("event_id", eventId);
            event.put("user_id", zaloPayId);
            event.put("session_id", sSessionId);
            event.put("properties", new JSONObject(properties));
        } catch (JSONException e) {
            Logger.e(e.toString());
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        final HttpRequest request = new HttpRequest(HttpMethod.POST, url, "", headers,
                new HttpRequest.Body(event.toString().getBytes(Charsets.UTF_8)), TIMEOUT_MILLIS, TIMEOUT_MILLIS);

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any code other than 200 is only logged; the event is not retried.
                HttpResponse response = client.execute(request);
                if (response.getCode() != HttpURLConnection.HTTP_OK) {
                    Logger.w("Event %s not accepted: %s %s", eventId, response.getCode(), response.getMessage());
                }
                response.close();
            }
        });
    }
}
