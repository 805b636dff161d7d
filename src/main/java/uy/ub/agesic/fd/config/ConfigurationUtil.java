/*
 * Loads key-value settings once at construction and answers lookups by key, with the later load
 * winning.
 */
package uy.ub.agesic.fd.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Values of the bundled configuration.properties. When a file is given (the --config argument),
 * its keys replace the bundled ones.
 */
public class ConfigurationUtil {

    private static final Logger logger = Logger.getLogger(ConfigurationUtil.class.getName());
    private final Properties propiedades = new Properties();

    public ConfigurationUtil(String archivo) {
        try (InputStream is = ConfigurationUtil.class.getResourceAsStream("/configuration.properties")) {
            propiedades.load(is);
            // Loading into the same Properties overwrites matching keys and keeps the bundled keys
            // the file lacks, e.g. a file with only VERSION changes only that value.
            if (archivo != null) {
                try (InputStream externo = new FileInputStream(archivo)) {
                    propiedades.load(externo);
                }
            }
        } catch (IOException ex) {
            // A read failure is only logged; lookups then answer from what was loaded, and absent
            // keys give null.
            logger.log(Level.SEVERE, "No se pudo leer la configuracion " + archivo, ex);
        }
    }

    public String getValue(String key) {
        return propiedades.getProperty(key);
    }
}
