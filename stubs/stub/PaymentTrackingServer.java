// Stand-in: the payment SDK's tracking server. An HTTPS server (the JDK's com.sun.net.httpserver,
// TLS from StubTls) on 127.0.0.1 that records each tracking event the SDK posts to it. Tests and the
// example point the SDK at it through Environment.setTrackingUrl(server.url()).
package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PaymentTrackingServer implements AutoCloseable {

    private final HttpsServer server;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public PaymentTrackingServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
        server.createContext("/events", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.start();
    }

    /** The address events are posted to. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    /** The next event received (its JSON), waiting up to ten seconds; null if none came. */
    public String nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
