/*
 * Every createSocket overload asks a delegate factory, taken from an SSLContext built on the given
 * trust managers, for a socket. It then passes the result through enableTls, which limits the
 * enabled protocols to TLSv1.2 and TLSv1.3 as far as the socket supports them. Cipher suites come
 * straight from the delegate.
 */
package vn.weldalia.sdk.analytic.network.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A socket factory on the given trust managers whose sockets have TLS 1.2 and later enabled
 * (older platforms leave them off by default) and the older protocols off.
 */
public final class TLSSocketFactory extends SSLSocketFactory {

    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random fall back to the platform defaults; a null
        // trustManagers array would as well.
        context.init(null, trustManagers, null);
        mDelegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols set before any connect, so the handshake uses
        // only the allowed list.
        return enableTls(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> enabled = new ArrayList<>();
            // Keeps the socket's own order. For example, supported [TLSv1, TLSv1.1, TLSv1.2] gives
            // enabled [TLSv1.2].
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (PROTOCOLS.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // With neither version supported the array is empty, and no handshake can succeed.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
