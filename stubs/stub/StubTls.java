// Stand-in support: the TLS identity of the local stand-in servers. A self-signed certificate for
// 127.0.0.1 / localhost is made with the JDK's keytool at run time (never committed) and made the
// test JVM's trust store, so the SDKs' own HTTPS clients accept the stand-ins.
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubTls {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static SSLContext context;

    private StubTls() {
    }

    /** The server context; the first call creates the certificate and trusts it JVM-wide. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (context != null) {
            return context;
        }
        File store = new File(System.getProperty("java.io.tmpdir"), "stub-tls-" + ProcessHandle.current().pid() + ".p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            store.deleteOnExit();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Clients that build their own factory on the default trust store read these properties.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        context = ctx;
        return ctx;
    }
}
