/*
 * Builds an SSLSocketFactory backed by the platform's default trust store, which DefaultHttpClient
 * installs on its connections. When the default trust setup cannot be used, it logs the error and
 * returns null instead of throwing.
 */
package vn.weldalia.sdk.analytic.network.tls;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import vn.weldalia.sdk.Logger;

public final class SSLSocketFactoryHelper {

    private SSLSocketFactoryHelper(){
        throw new UnsupportedOperationException("Not allowed instantiate object");
    }

    public static SSLSocketFactory enableTlsSocketFactory(){

        try {

            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // A null KeyStore makes the factory load the system default trust store.
            factory.init((KeyStore)null);

            TrustManager[] trustManagers = factory.getTrustManagers();

            // Anything other than exactly one X509TrustManager is rejected; the catch below turns
            // this into a null result.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }

            TrustManager[] tm = { trustManagers[0] };

            return new TLSSocketFactory(tm);

        }
        catch (Exception e){

            Logger.e(e.toString());
        }

        return null;
    }
}
