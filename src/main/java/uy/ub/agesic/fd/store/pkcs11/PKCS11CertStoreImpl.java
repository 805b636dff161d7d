/*
 * Opens one kind of certificate store and lists the entries that hold a private key, wrapping each
 * one with its alias and store. For a file, the path and password open a single PKCS#12 store. For
 * tokens, every registered SunPKCS11 provider is tried with the same PIN, and all stores that open
 * are merged into one list. Each returned SofisCertificate keeps its KeyStore, which signing later
 * uses to read the key.
 */
package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.store.SofisCertificate;

/**
 * ETOKEN reads the tokens of the registered SunPKCS11-* providers with the PIN; FILE reads a
 * PKCS#12 file with its password.
 */
public class PKCS11CertStoreImpl {

    public enum PKCS11CertStoreType {
        ETOKEN, FILE
    }

    private static final Logger logger = Logger.getLogger(PKCS11CertStoreImpl.class.getName());
    private final PKCS11CertStoreType type;

    /**
     * The user agent and the options are not needed to read the stores.
     */
    public PKCS11CertStoreImpl(PKCS11CertStoreType type, UserAgent userAgent, String opciones) {
        this.type = type;
    }

    public PKCS11CertStoreType getType() {
        return type;
    }

    /**
     * The certificates with a private key, or null when no token was found. A wrong PIN or
     * password throws StoreInvalidPasswordException; no SunPKCS11 provider at all (no driver
     * installed) throws DriverException.
     */
    public List<SofisCertificate> getCertificates(String password, String path)
            throws StoreInvalidPasswordException, DriverException {
        List<KeyStore> keyStores = new ArrayList<>();
        try {
            // FILE ignores the installed providers; a missing file also ends in
            // StoreInvalidPasswordException, as FileNotFoundException is an IOException.
            if (type == PKCS11CertStoreType.FILE) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream is = new FileInputStream(path)) {
                    ks.load(is, password.toCharArray());
                }
                keyStores.add(ks);
            } else {
                boolean driver = false;
                for (Provider provider : Security.getProviders()) {
                    // Only providers with the SunPKCS11- prefix count as token drivers; all others
                    // are skipped.
                    if (!provider.getName().startsWith("SunPKCS11-")) {
                        continue;
                    }
                    // The flag is set before the KeyStore attempt, so an installed driver with no
                    // usable token still avoids DriverException.
                    driver = true;
                    KeyStore ks;
                    try {
                        ks = KeyStore.getInstance("PKCS11", provider);
                    } catch (KeyStoreException e) {
                        logger.log(Level.INFO, "Sin token en {0}", provider.getName());
                        continue;
                    }
                    // A null stream makes the provider log into the token with the PIN; a wrong
                    // PIN throws here and ends the whole search.
                    ks.load(null, password.toCharArray());
                    keyStores.add(ks);
                }
                if (!driver) {
                    throw new DriverException("No hay controladores PKCS#11 instalados");
                }
            }
            // Null here tells the caller that no store opened, unlike an empty list, which comes
            // from a store that holds no key entries.
            if (keyStores.isEmpty()) {
                return null;
            }
            List<SofisCertificate> certs = new ArrayList<>();
            for (KeyStore ks : keyStores) {
                for (String alias : Collections.list(ks.aliases())) {
                    // Only key entries are kept, since a plain certificate entry cannot sign; e.g.
                    // a token with one key and two CA certificates yields one result.
                    if (ks.isKeyEntry(alias)) {
                        certs.add(new SofisCertificate((X509Certificate) ks.getCertificate(alias), alias, ks));
                    }
                }
            }
            return certs;
        } catch (IOException | GeneralSecurityException e) {
            // Both IO and security errors become StoreInvalidPasswordException, so callers see any
            // read failure as a wrong PIN or password.
            throw new StoreInvalidPasswordException(e);
        }
    }
}
