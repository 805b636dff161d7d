package uy.ub.agesic.fd.store;

import java.util.ArrayList;
import java.util.List;

import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl;

/**
 * The certificate stores named by the STORE configuration, searched by type.
 */
public class StoreManagment {

    public enum store_types {
        PKCS11, PKCS12
    }

    private final List<PKCS11CertStoreImpl> stores = new ArrayList<>();
    private boolean pkcs11TokenDetected = false;

    public void addCertStore(PKCS11CertStoreImpl store) {
        stores.add(store);
    }

    /**
     * The certificates with a private key of the added store of the given type. The last argument
     * is unused.
     */
    public List<SofisCertificate> getSignCertificateFromPKCS11(String password, String path,
            PKCS11CertStoreImpl.PKCS11CertStoreType type, String filtro)
            throws StoreInvalidPasswordException, DriverException {
        pkcs11TokenDetected = false;
        for (PKCS11CertStoreImpl store : stores) {
            if (store.getType() == type) {
                List<SofisCertificate> certs = store.getCertificates(password, path);
                pkcs11TokenDetected = certs != null;
                return certs != null ? certs : new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Whether the last search opened its store: a token logged in, or the file read.
     */
    public boolean isPKCS11_TOKEN_DETECTED() {
        return pkcs11TokenDetected;
    }
}
