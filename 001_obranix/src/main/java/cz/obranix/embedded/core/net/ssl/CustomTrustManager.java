package cz.obranix.embedded.core.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

	private final SimpleValidator simpleValidator;

	public CustomTrustManager(Collection trustedCerts) {
		simpleValidator = new SimpleValidator(trustedCerts);
	}


	/**
	 * Checks whether the client certificate chain is trusted
	 * @param x509Certificates certificate chain
	 * @param authType type of authentication
	 * @throws CertificateException when the certificate chain is not trusted
	 */
	public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
		simpleValidator.engineValidate(x509Certificates);
	}

	/**
	 * Check whether the server certificate chain is trusted
	 * Throws CertificateException if the chain is not trusted
	 * @param chain provided certificate chain
	 * @param authType type of authentication
	 * @throws CertificateException if the chain is not trusted
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		simpleValidator.engineValidate(chain);
	}

	/**
	 * @return An empty array
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
