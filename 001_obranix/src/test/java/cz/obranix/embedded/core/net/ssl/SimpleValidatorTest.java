/*
 * Checks SimpleValidator with a single trusted self-signed CA built at class start. A chain from a
 * different CA of the same name is refused, with or without a leaf, and so is an expired leaf
 * signed by the trusted CA. Certificates come from BouncyCastle's generator, signed with
 * SHA256withRSA over fresh 2048-bit RSA keys. They are reparsed through the JDK
 * CertificateFactory, so the validator sees standard X509Certificate objects.
 */
package cz.obranix.embedded.core.net.ssl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation") // bcprov alone only has the deprecated certificate generator
class SimpleValidatorTest {

    /**
     * Milliseconds in a day, held as a long so that products with it are computed in long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static SimpleValidator validator;

    @BeforeAll
    static void trustOneCa() throws Exception {
        caKeys = newKeys();
        ca = cert("CN=Trusted CA", caKeys, "CN=Trusted CA", caKeys.getPrivate(), true, 0);
        validator = new SimpleValidator(Collections.singletonList(ca));
    }

    @Test
    void rejectsLeafSignedByOtherSelfSignedCa() throws Exception {
        KeyPair otherKeys = newKeys();
        // Same name as the trusted CA, different key: only the signature can tell them apart
        X509Certificate other = cert("CN=Trusted CA", otherKeys, "CN=Trusted CA", otherKeys.getPrivate(), true, 0);
        X509Certificate leaf = cert("CN=server", newKeys(), "CN=Trusted CA", otherKeys.getPrivate(), false, 0);
        // Chains are passed leaf first, issuer last.
        assertThrows(CertificateException.class, () -> validator.engineValidate(new X509Certificate[] {leaf, other}));
        // The untrusted CA alone is refused too, though its name matches the trusted one.
        assertThrows(CertificateException.class, () -> validator.engineValidate(new X509Certificate[] {other}));
    }

    @Test
    void rejectsExpiredLeafSignedByTrustedCa() throws Exception {
        // shiftDays -10 makes the leaf valid from 11 to 9 days ago.
        X509Certificate leaf = cert("CN=server", newKeys(), "CN=Trusted CA", caKeys.getPrivate(), false, -10);
        assertThrows(CertificateException.class, () -> validator.engineValidate(new X509Certificate[] {leaf, ca}));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** Certificate valid for 2 days from now + shiftDays. */
    private static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey signer,
            boolean isCa, int shiftDays) throws Exception {
        // Worked example: shiftDays 0 gives a window from one day ago to one day ahead, so a fresh
        // certificate is valid now.
        long start = System.currentTimeMillis() + shiftDays * DAY - DAY;
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // nanoTime varies the serial between certificates.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setSubjectDN(new X500Principal(subject));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setNotBefore(new Date(start));
        gen.setNotAfter(new Date(start + 2 * DAY));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // Basic constraints are marked critical, with the CA flag set only for authority
        // certificates.
        gen.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        byte[] der = gen.generate(signer).getEncoded();
        // Reparsing the DER yields the JDK's X509Certificate implementation.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
