/*
 * Loads the message texts once at construction and looks them up by key; a missing key gives null.
 */
package uy.ub.agesic.fd.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts of the bundled Spanish messages.properties, read as UTF-8. The argument is unused: every
 * caller passes null.
 */
public class MessagesUtil {

    private static final Logger logger = Logger.getLogger(MessagesUtil.class.getName());
    private final Properties mensajes = new Properties();

    public MessagesUtil(String idioma) {
        // The explicit UTF-8 reader matters because Properties.load on a raw stream reads
        // ISO-8859-1, which would garble accented Spanish text.
        try (Reader reader = new InputStreamReader(
                MessagesUtil.class.getResourceAsStream("/messages.properties"), StandardCharsets.UTF_8)) {
            mensajes.load(reader);
        } catch (IOException ex) {
            // A failure is only logged, which leaves every lookup returning null.
            logger.log(Level.SEVERE, "No se pudieron leer los mensajes", ex);
        }
    }

    public String getValue(String key) {
        return mensajes.getProperty(key);
    }
}
