/*
 * Prepares a device for SunPKCS11: it finds the device's configured library, writes a two-line
 * configuration naming it, and loads the library's function list.
 */
package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import uy.ub.agesic.fd.config.ConfigurationUtil;

public class PKCS11ConfigFile {

    private final ConfigurationUtil cfgUtil;

    public PKCS11ConfigFile(ConfigurationUtil cfgUtil) {
        this.cfgUtil = cfgUtil;
    }

    /**
     * Writes the SunPKCS11 configuration of the device to path and loads its library. Returns null,
     * writing nothing, when the device has no library installed.
     */
    public PKCS11 createConfigFile(String path, String dispositivo, UserAgent userAgent) throws IOException {
        String library = new PKCS11Util(cfgUtil, null).loadETokenLib(dispositivo, userAgent);
        // An empty result means no library key is configured for this device and OS group, or the
        // configured file is absent.
        if (library.isEmpty()) {
            return null;
        }
        // E.g. device X with library /usr/lib/lib.so gives the lines name = X and library =
        // /usr/lib/lib.so.
        String config = "name = " + dispositivo + "\nlibrary = " + library + "\n";
        // Files.write creates the file or truncates an existing one before writing.
        Files.write(Paths.get(path), config.getBytes(StandardCharsets.UTF_8));
        try {
            return PKCS11.getInstance(library, "C_GetFunctionList", null, false);
        } catch (PKCS11Exception e) {
            // A native load failure is rethrown as IOException, keeping the method's single
            // checked exception.
            throw new IOException(e);
        }
    }
}
