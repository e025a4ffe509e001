/*
 * Builds the SSL contexts used for outgoing HTTPS on the device and applies them to connections.
 * start installs a process-wide https URL handler before the base start runs. restart rebuilds the
 * custom and vendor contexts under contextLock, and setSSLContext takes the same lock, so it waits
 * while a rebuild is running. The vendor context trusts the certificates of a "cacerts" keystore
 * read from HDD storage; if that store cannot be read or the context cannot be built, the platform
 * default context is used instead.
 */
package cz.obranix.embedded.ricoh.core;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.internal.www.protocol.https.Handler;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.net.ssl.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RicohSSL extends SSL {


    /**
     * One shared instance with no state of its own; it is attached to every connection that is
     * given CONTEXT_ALL.
     */
    private final TrustAllHostnameVerifier trustAllHostnameVerifier = new TrustAllHostnameVerifier();

    public void restart() {
        synchronized (contextLock) {
            try {
                // If initCustomContext throws, the vendor context is not rebuilt and both fields
                // keep their previous values, because the catch below only logs.
                this.customSslContext = initCustomContext();
                this.vendorSslContext = initVendorContext();
            } catch (Exception e) {
                logWriter.error("Error initializing MyQ SSL context", e);
            }
        }
    }

    public void start() {
        try {
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
            // second call, which is why Error is caught as well as Exception; calling start again
            // keeps the factory installed the first time.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                public URLStreamHandler createURLStreamHandler( String protocol) {

                    Logger.info("MANAGER CHECKING PROTOCOL FOR HANDLER: " + protocol);
                    // Returning null for every protocol other than https lets java.net.URL fall
                    // back to its built-in handlers.
                    URLStreamHandler result = null;
                    if ( protocol.equals("https")) {
                        result = new  Handler();
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            Logger.info("Error setting url stream handler",e);
        } catch (Error e) {
            Logger.info("Error setting url stream handler",e);
        }
        // Runs whether or not the factory could be installed.
        super.start();
    }


    protected SSLContext initVendorContext() throws NoSuchAlgorithmException, KeyManagementException {

        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            System.out.println(trustManagerFactory);

            KeyStore defaultTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustManagerFactory.init(defaultTrustStore);

            // A null store from loadTrustStore makes TrustManagerFactory fall back to the platform
            // default trust store.
            trustManagerFactory.init(loadTrustStore());

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("SSL");
            Logger.info("Vendor truststore loaded successfully");

            // Let us iterate over the result
            for (int i = 0; i < trustManagers.length; i++) {
                // We only care format X509
                X509TrustManager currentTrustManager =
                        (X509TrustManager)trustManagers[i];
                // The cast above assumes every trust manager is an X509TrustManager; a
                // ClassCastException is caught below and yields the default context. The issuers
                // are only logged, and the trust managers go unchanged to sc.init.
                X509Certificate[] arrayOfAcceptedIssuers =
                        currentTrustManager.getAcceptedIssuers();
                for (int j = 0; j < arrayOfAcceptedIssuers.length; j++) {
                    X509Certificate currentCertificate = arrayOfAcceptedIssuers[j];
                    Logger.debug("Accepted issuer: " + currentCertificate);
                }
            }

            sc.init(null, trustManagers, new SecureRandom());
            return sc;
        } catch (Exception e) {
            Logger.severe("Vendor SSL context initialization failed.", e);
        }
        // Reached on any exception above, including a failed cast or keystore error, so callers
        // get a context rather than an exception; getDefault itself may still throw
        // NoSuchAlgorithmException.
        return SSLContext.getDefault();
    }

    /**
     * Returns one of three results: null when no JKS instance can be created, which makes the
     * trust manager factory use the platform default; an unloaded keystore when "cacerts" is
     * missing or fails to load; or the loaded store. Loading errors are logged, not thrown.
     */
    protected KeyStore loadTrustStore() {

        try {
            KeyStore ks;
            ks = KeyStore.getInstance("JKS");
            try {
                boolean exists = HddStorage.getInstance().exists("cacerts");

                Logger.debug("Loading custom TrustStore, file exists: " + exists);
                // Returns the keystore without calling load on it.
                if (!exists) {
                    return ks;
                }
                InputStream in = HddStorage.getInstance().getInputStream("cacerts");
                try {
                    // The stream is closed in the finally block whether or not load succeeds.
                    ks.load(in, "bLiz6joT".toCharArray());
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                // The aliases are only logged; the store is returned as loaded.
                Enumeration aliases = ks.aliases();

                while (aliases.hasMoreElements()) {
                    Object alias = aliases.nextElement();
                    Logger.debug("custom truststore allias: " + alias);
                }

                return ks;
            } catch (CertificateException e) {
                Logger.error("Error loading TrustStore", e);
                return ks;
            } catch (NoSuchAlgorithmException e) {
                Logger.error("Error loading TrustStore", e);
                return ks;
            } catch (IOException e) {
                Logger.error("Error loading TrustStore", e);
                return ks;
            }
        } catch (KeyStoreException e) {
            Logger.error("Error creating Keystore - Will use default TrustStores", e);
            return null;
        }
    }



    /**
     * Picks the context for the given id under contextLock and installs its socket factory on the
     * connection. If getContext returns null, the connection is left unchanged and only an error
     * is logged.
     */
    public void setSSLContext(HttpsURLConnection conn, int context) throws IOException {
        synchronized (contextLock) {
            Logger.info("Applying context: "+context+" to connection");
            SSLContext sslContext = getContext(context);
            if (null == sslContext) {
                Logger.error("No SSL context found for http connection");
                return;
            }
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            // Only CONTEXT_ALL also replaces the host name check; for every other id the
            // connection keeps its current verifier.
            if (CONTEXT_ALL == context) {
                conn.setHostnameVerifier(trustAllHostnameVerifier);
            }
        }
    }



    private class TrustAllHostnameVerifier implements HostnameVerifier {


        /**
         * Returns true for every pair of names, so a connection using this verifier accepts the
         * certificate's host name whatever it is.
         */
        public boolean verify(String hostname, String certHostname) {
            logWriter.debug("Checking host name '" + hostname + "' s1: " + certHostname + ".");
            return true;
        }
    }

}
