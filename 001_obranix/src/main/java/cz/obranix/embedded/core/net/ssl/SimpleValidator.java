package cz.obranix.embedded.core.net.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Validates certificate chains (end-entity first) against a fixed set of trusted certificates
 * using PKIX, without revocation checking.
 */
public class SimpleValidator {

    private final Set trustedCerts = new HashSet();
    private final Set trustAnchors = new HashSet();

    /**
     * @param trustedCerts trusted certificates; items that are not X509Certificates are ignored
     */
    public SimpleValidator(Collection trustedCerts) {
        if (null == trustedCerts) {
            return;
        }
        Iterator it = trustedCerts.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof X509Certificate) {
                this.trustedCerts.add(o);
                trustAnchors.add(new TrustAnchor((X509Certificate) o, null));
            }
        }
    }

    /**
     * Accepts the chain if every certificate in it is currently valid and it leads to one of the
     * trusted certificates.
     * @param chain certificate chain, end-entity certificate first
     * @throws CertificateException when the chain is not trusted
     */
    public void engineValidate(X509Certificate[] chain) throws CertificateException {
        if (null == chain || 0 == chain.length) {
            throw new CertificateException("Empty certificate chain");
        }
        if (trustAnchors.isEmpty()) {
            throw new CertificateException("No trusted certificates");
        }
        // The path handed to PKIX must not contain the anchor, so cut it at the first trusted cert
        List path = new ArrayList();
        for (int i = 0; i < chain.length; i++) {
            if (trustedCerts.contains(chain[i])) {
                break;
            }
            path.add(chain[i]);
        }
        if (path.isEmpty()) {
            // The end-entity certificate itself is trusted
            chain[0].checkValidity();
            return;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath certPath = cf.generateCertPath(path);
            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
        }
        catch (CertificateException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate chain not trusted: " + e.getMessage(), e);
        }
    }
}
