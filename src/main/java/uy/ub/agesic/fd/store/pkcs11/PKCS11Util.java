package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.File;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;

public class PKCS11Util {

    private final ConfigurationUtil cfgUtil;

    public PKCS11Util(ConfigurationUtil cfgUtil, MessagesUtil msgUtil) {
        this.cfgUtil = cfgUtil;
    }

    /**
     * The PKCS#11 library configured for the model and the operating system group, e.g. the key
     * Gemalto_LINUX, when that file exists; otherwise "".
     */
    public String loadETokenLib(String model, UserAgent userAgent) {
        String library = cfgUtil.getValue(model + "_" + userAgent.getOperatingSystem().getGroup().name());
        return library != null && new File(library).isFile() ? library : "";
    }
}
