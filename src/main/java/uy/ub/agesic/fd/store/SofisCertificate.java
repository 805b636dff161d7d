package uy.ub.agesic.fd.store;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;

/**
 * A signing certificate with the key store and alias that hold its private key; the key is read
 * with the password when signing.
 */
public class SofisCertificate {

    private final X509Certificate certificate;
    private final String alias;
    private final KeyStore keyStore;

    public SofisCertificate(X509Certificate certificate, String alias, KeyStore keyStore) {
        this.certificate = certificate;
        this.alias = alias;
        this.keyStore = keyStore;
    }

    public String getAlias() {
        return alias;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * True while the certificate is valid today.
     */
    public boolean isOk() {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /**
     * The subject's common name, as the certificates combo shows it.
     */
    @Override
    public String toString() {
        String subject = certificate.getSubjectX500Principal().getName();
        String cn = StringUtils.substringBetween("," + subject + ",", ",CN=", ",");
        return cn != null ? cn : subject;
    }
}
