/*
 * Builds a TLS SSLContext whose trust managers come from a new, empty key store of the platform's
 * default type, and sets the given connection to the platform's default socket factory. If a step
 * fails, the error is printed and the next step still runs. The returned context may therefore be
 * uninitialized, or null if TLS is unavailable.
 */
package app.network;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public abstract class SslHelper {

    public static SSLContext createSslContext(final HttpsURLConnection conn) {
        KeyStore keyStore = null;
        SSLContext sslContext = null;

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store.
            keyStore.load(null, null);
        } catch (final KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
        } catch (final KeyStoreException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            sslContext = SSLContext.getInstance("TLS");
            if (trustManagerFactory != null) {
                // Skipped when the factory could not be created, which leaves the context
                // uninitialized.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            }
            conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return sslContext;
    }
}
