/*
 * Holds three SSL contexts and builds sockets and HTTPS connection settings from them. The vendor
 * context uses the platform's default trust, the custom context trusts the certificates stored in
 * an encrypted record at certs/trustedCerts, and the all context accepts any chain. start builds
 * the contexts under contextLock, stop clears them, and restart reloads only the custom one.
 * getContext falls back to the vendor context when the requested one is absent. A single instance
 * is held statically and swapped with setInstance.
 */
package cz.obranix.embedded.core.net.ssl;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.cipher.CiphRecord;
import cz.obranix.embedded.core.cipher.CiphV2;
import cz.obranix.embedded.core.device.HddStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSL implements Module {


	private static final String CERTS_PATH = "certs";

	/**
	 * Selectors for getContext; any other value also yields the vendor context.
	 */
	public static final int CONTEXT_VENDOR = 0;
	public static final int CONTEXT_CUSTOM = 1;
	public static final int CONTEXT_ALL = 2;

	/**
	 * Guards the three context fields across start, stop, restart, getContext and setSSLContext.
	 */
	protected static final Object contextLock = new Object();

	protected static final LogWriter logWriter = new LogWriter() {
		public String formatMsg(String msg) {
			return "SSL " + msg;
		}
	};

	protected static SSL instance;
	protected SSLContext vendorSslContext;
	protected SSLContext customSslContext;
	private SSLContext allSslContext;

	private HostnameVerifier defaultHostVerifier;

    public static SSL getInstance() {
        return instance;
    }
    /**
     * Unplugs the previous instance before plugging in the new one; plug and unplug do nothing in
     * this class.
     */
    public static void setInstance(SSL inst) {
        if (null != instance) 
            instance.unplug();
        instance = inst;    
        instance.plug();    
    }
	/**
	 * Throws ClassCastException when inst is not an SSL.
	 */
	public void setInstance(Module inst) {
		setInstance((SSL) inst);
	}
    public void plug() {
    }
    public void unplug() {
    }


	/**
	 * A failure creating the vendor context goes to Terminal.fail, while failures of the custom or
	 * all context are only logged. In that case the field stays null and getContext falls back to
	 * the vendor context.
	 */
	public void start() {
		synchronized (contextLock) {
			logWriter.info("Initializing SSL Contexts");
			try {
				vendorSslContext = initVendorContext();
				try {
					customSslContext = initCustomContext();
					if (customSslContext == null) {
						logWriter.info("No custom SSL Context loaded.");
					}
				} catch (IOException e) {
					logWriter.info("Problem loading custom certificates");
				} catch (Exception e) {
					logWriter.error("Custom context could not be loaded", e);
				}
				try{
					allSslContext = initAllContext();
				} catch (Exception e) {
					logWriter.error("TrustAll context could not be loaded", e);
				}
			} catch (Exception e) {
				Terminal.getInstance().fail("Error loading SSL context", e);
			}
			// The hostname verifier is created whichever contexts loaded.
			defaultHostVerifier = new TrustAllHostnameVerifier();
		}
	}


	/**
	 * After this every context field is null, so getContext returns null until start runs again.
	 */
	public void stop() {
		synchronized (contextLock) {
			vendorSslContext = null;
			customSslContext = null;
			allSslContext = null;
		}
	}


	public void suspend() {
	}
	public void resume() {
	}
	public void reconfigure(Properties last, Properties current) {
	}


	/**
	 * Reloads only the custom context from whatever storeCerts last wrote. On an exception the
	 * previous custom context is kept; if the file is gone, the context becomes null.
	 */
	public void restart() {
		synchronized (contextLock) {
			try {
				customSslContext = initCustomContext();
			} catch (Exception e) {
				logWriter.error("Error initializing Example SSL context", e);
			}
		}
	}

	protected SSLContext initVendorContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext ssl = SSLContext.getInstance("SSL");
		// Null key and trust managers make the context use the platform's default ones.
		ssl.init(null, null, new SecureRandom());
		logWriter.info("Vendor SSL context loaded successfully");
		return ssl;
	}

	protected SSLContext initCustomContext() throws NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException {
		SSLContext ssl = SSLContext.getInstance("SSL");
		// A null collection means no certificate file exists, and callers treat the resulting null
		// context as absent.
		Collection certsCollection = loadCertificates();
		if(certsCollection == null){
			return null;
		}
		CustomTrustManager customTrustManager = new CustomTrustManager(certsCollection);
		TrustManager[] trustManagers = {customTrustManager};
		logWriter.info("Custom SSL context loaded successfully. " + certsCollection.size() + " certificates loaded.");
		ssl.init(null, trustManagers, new SecureRandom());
		return ssl;
	}

	protected SSLContext initAllContext() throws NoSuchAlgorithmException, KeyManagementException {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// Do not check the certificates
			TrustManager trustAllTrustManager = new TrustAllTrustManager();
			sslContext.init(null, new TrustManager[] { trustAllTrustManager },
			new SecureRandom());
			logWriter.info("TrustAll SSL context loaded successfully");
			return sslContext;
	}

	/**
	 * Returns null when the file does not exist; a read error is logged and rethrown so start can
	 * report it.
	 */
	private Collection loadCertificates() throws CertificateException, IOException {
		String certsFile = CERTS_PATH + "/trustedCerts";
		if(!HddStorage.getInstance().exists(certsFile)){
			return null;
		}
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		try {
			CiphRecord trustedKeys = CiphV2.getInstance().readRecord(certsFile);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(trustedKeys.body);
			// generateCertificates parses every certificate in the record body, which may hold
			// several.
			return certificateFactory.generateCertificates(inputStream);
		} catch (IOException e) {
			logWriter.error("Error loading certificates from file");
			throw e;
		}
	}

	/**
	 * The requested field is read under the lock. A null result is replaced by the vendor context,
	 * which is itself null before start or after stop.
	 */
	public SSLContext getContext(int context) {
		SSLContext sslContext;
		synchronized (contextLock) {
			switch (context) {
				case CONTEXT_CUSTOM:
					sslContext = customSslContext;
					break;
				case CONTEXT_ALL:
					sslContext = allSslContext;
					break;
				default:
					sslContext = vendorSslContext;
			}
		}

		if(sslContext == null) {
			sslContext = vendorSslContext;
		}
		return sslContext;
	}

	public SSLSocket getSSLSocket(Socket insecureSocket, int context) throws IOException {
		SSLSocketFactory sslSocketFactory = getContext(context).getSocketFactory();
		// Wraps an already connected socket and passes its numeric peer address as the host;
		// autoClose true means closing the SSL socket also closes insecureSocket.
		return (SSLSocket) sslSocketFactory.createSocket(insecureSocket, insecureSocket.getInetAddress().getHostAddress(), insecureSocket.getPort(), true);
	}

	public SSLSocket getSSLSocket(String host, int port, int context) throws IOException {
		return (SSLSocket) getContext(context).getSocketFactory().createSocket(new Socket(host, port), host, port, true);
	}

	/**
	 * Runs the handshake immediately, so errors show up here rather than on the first read or
	 * write.
	 */
	public Socket startTLS(SSLSocket sslSocket) throws IOException {
		sslSocket.startHandshake();
		return sslSocket;
	}

	public Socket startTLS(Socket insecureSocket, int context) throws IOException {
		SSLSocket sslSocket = getSSLSocket(insecureSocket, context);
		return startTLS(sslSocket);
	}

	public Socket startTLS(String host, int port, int context) throws IOException {
		SSLSocket sslSocket = getSSLSocket(host, port, context);
		try {
			return startTLS(sslSocket);
		} catch (IOException e) {
			sslSocket.close();
			throw e;
		}
	}

	/**
	 * Any context other than the all context gets the platform's default hostname verifier. The
	 * all context is paired with a verifier that accepts every host name. If the all context was
	 * requested but is null, the vendor fallback gets the default verifier. A missing context is
	 * logged and leaves conn unchanged.
	 */
	public void setSSLContext(HttpsURLConnection conn, int context) throws IOException {
		synchronized (contextLock) {
			Logger.info("Applying context: " + context + " to connection");
			SSLContext sslContext = getContext(context);
			if(sslContext == null) {
				Logger.error("No SSL context found for http connection");
				return;
			}
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
			if (sslContext != allSslContext) {
				conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			} else {
				conn.setHostnameVerifier(defaultHostVerifier);
			}
		}
	}

	/**
	 * Creates the certs directory on first use; new certificates take effect only when start or
	 * restart rebuilds the custom context.
	 */
	public void storeCerts(byte[] bytes) throws IOException {
		CiphRecord ciphRecord = new CiphRecord((byte) 0, null, bytes, (byte) 1, CiphV2.getInstance().getDefaultIVType());
		if (!HddStorage.getInstance().exists(CERTS_PATH)) {
			HddStorage.getInstance().mkDir(CERTS_PATH);
		}
		CiphV2.getInstance().writeRecord(ciphRecord, CERTS_PATH + "/trustedCerts", false);
	}

	public byte[] getCerts() throws IOException {
		CiphRecord trustedKeys = CiphV2.getInstance().readRecord(CERTS_PATH + "/trustedCerts");
		// Returns a copy of the record body, so callers cannot alter the bytes of the record read
		// here.
		return (byte[]) trustedKeys.body.clone();
	}

	/**
	 * Its check methods never throw, so any chain passes, including null; in debug mode each
	 * certificate is logged.
	 */
	private class TrustAllTrustManager implements X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			logWriter.debug("Returning issuers...");
			// Returns null rather than the empty array that CustomTrustManager returns.
			return null;
		}
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			logWriter.debug("Checking client trust; auth type '" + authType + "'.");
			if (null == certs) {
				logWriter.debug("No certificate provided.");
				return;
			}
			if (Logger.isDebug()) {
				for (int i = 0; i < certs.length; i++) {
					logWriter.debug(certs[i].toString());
				}
			}
		}
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			logWriter.debug("Checking server trust; auth type '" + authType + "'.");
			if (null == certs) {
				logWriter.debug("No certificate provided.");
				return;
			}
			if (Logger.isDebug()) {
				for (int i = 0; i < certs.length; i++) {
					logWriter.debug(certs[i].toString());
				}
			}
		}

	}

	private class TrustAllHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession sslSession) {
			logWriter.debug("Checking host name '" + hostname + "'.");
			return true;
		}
	}
}
