/*
 * Wraps the JAX-RS calls the program makes to the signing service, all under the base URL followed
 * by api/v1/aplicativo/. getProceso and getArchivo fetch a process and its file using an
 * identifier and key. sendFileSigned uploads a signed file, and finalizar posts a final state;
 * both take the key and identifier from the ProcesoHolder singleton, so its proceso must already
 * be set. Only getProceso and getArchivo pass through the status checks in procesarRespuesta.
 * validateVersion and sendSignStatistics send no Authorization header and report failure through
 * null or false instead of throwing.
 */
package uy.ub.agesic.fd.endpoints;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.exceptions.BusinessException;
import uy.ub.agesic.fd.exceptions.TechnicalException;
import uy.ub.agesic.fd.holder.ProcesoHolder;

public class ClienteRest {

    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);

    private ProcesoHolder holder = ProcesoHolder.getInstance();
    /**
     * Chosen once per instance: the holder's URL parameter when it is not null, empty or
     * whitespace, otherwise FIRMAGUBUY_URL from the configuration. Field initializers run in
     * textual order, so holder and cfgUtil must stay declared above this line or they would still
     * be null here. A later change to the holder's URL does not reach an instance that is already
     * built.
     */
    private final String URL = StringUtils.isBlank(holder.getParemeterUrl()) ? cfgUtil.getValue("FIRMAGUBUY_URL") : holder.getParemeterUrl();
    private final String URL_COMPLEMENT = "api/v1/aplicativo/";

    private final Client client;

    /**
     * Named after AppViewer, so records from this class go to that logger and its handlers.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    /**
     * Picks up an optional proxy from the user preferences node PREFERENCES. Missing keys come
     * back as the empty-string default, which leads to the branch with no proxy.
     */
    public ClienteRest() {
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        final String host = prefs.get("HOST", "");
        final String port = prefs.get("PORT", "");

        // Both HOST and PORT must be non-empty; either one alone is ignored and the client
        // connects directly.
        if (host != null && !host.equals("") && port != null && !port.equals("")) {
            client = ClientBuilder.newBuilder()
                    .property("org.jboss.resteasy.jaxrs.client.proxy.host", host)
                    .property("org.jboss.resteasy.jaxrs.client.proxy.port", port)
                    .build();
        } else {
            client = ClientBuilder.newBuilder().build();
        }

    }

    /**
     * Issues GET on the base path plus the identifier, with the key as the raw Authorization
     * value, then stamps the identifier and key on the parsed result. Every failure, including the
     * BusinessException raised by procesarRespuesta, reaches the caller wrapped in a
     * TechnicalException, so callers inspect its cause to tell them apart.
     */
    public ProcesoDTO getProceso(final String identificador, final String claveSeguridad) throws Exception {

        try {
            final WebTarget target = client.target(URL).path(URL_COMPLEMENT).path(identificador);
            final Response response = target
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", claveSeguridad)
                    .get();
            ProcesoDTO proceso = procesarRespuesta(response, ProcesoDTO.class);
            if (proceso == null || proceso.getArchivos().isEmpty()) {
                return null;
            }
            proceso.setIdentificador(identificador);
            proceso.setClaveSeguridad(claveSeguridad);
            return proceso;
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Same status handling as getProceso, but reads the body as an InputStream, which is left open
     * for the caller to read and close.
     */
    public InputStream getArchivo(final String identificador, final String claveSeguridad) throws Exception {

        try {

            final WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT)
                    .path("archivo")
                    .path("/")
                    .path(identificador);
            final Response response = target
                    .request(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Authorization", claveSeguridad)
                    .get();
            return procesarRespuesta(response, InputStream.class);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Missing date, method or device values are replaced by "-", so the URL always has all four
     * segments. The date is formatted as yyyy-MM-dd HH:mm:ss, and the client encodes its space
     * inside the path.
     */
    public MensajesDTO sendFileSigned(final InputStream file, final String identificadorFile, final FirmaDTO firma) {
        try {
            String fecha = "-";
            if (firma != null && firma.getFecha() != null) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                fecha = firma.getFecha().format(formatter);
            }
            String metodo = "-";
            if (firma != null && firma.getMetodo() != null) {
                metodo = firma.getMetodo();
            }
            String tipoDispositivo = "-";
            if (firma != null && firma.getTipoDispositivo() != null) {
                tipoDispositivo = firma.getTipoDispositivo();
            }
            final WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT)
                    .path("archivo")
                    .path("/")
                    .path(identificadorFile)
                    .path("/")
                    .path(fecha)
                    .path("/")
                    .path(metodo)
                    .path("/")
                    .path(tipoDispositivo);

            logger.log(Level.INFO, "------------> {0} - {1} - {2}", new Object[]{URL, URL_COMPLEMENT, target.getUri().getPath()});

            // Needs holder.getProceso() to be set; if it is null, the resulting
            // NullPointerException ends up wrapped in a TechnicalException.
            final Response response = target
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", holder.getProceso().getClaveSeguridad())
                    .post(Entity.entity(file, MediaType.APPLICATION_OCTET_STREAM));

            // The body is read as MensajesDTO for any status; the status only goes to the log.
            MensajesDTO mensaje = response.readEntity(MensajesDTO.class);
            logger.log(Level.INFO, "Status de la respuesta -> {0}", response.getStatus());
            return mensaje;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            throw new TechnicalException(e);
        }
    }

    public MensajesDTO finalizar(final String estado) {
        try {

            // Posts estado as text/plain to the identifier held in the holder's proceso, using the
            // same key and with the same need for proceso to be set.
            final WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT)
                    .path(holder.getProceso().getIdentificador());

            final Response response = target
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", holder.getProceso().getClaveSeguridad())
                    .post(Entity.entity(estado, MediaType.TEXT_PLAIN));

            return response.readEntity(MensajesDTO.class);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            throw new TechnicalException(e);
        }
    }

    /**
     * Maps error statuses to exceptions and otherwise reads the body. For example, 503 closes the
     * response and throws a plain Exception ERROR_GENERAL, and 403 throws BusinessException
     * ERROR_SEGURIDAD. A 422 deserializes the body itself into the BusinessException that gets
     * thrown, and 404 throws ERROR_INVOCACION_CLIENTE_404. Statuses below 400, including 3xx, fall
     * through to readEntity, and a null responseType returns null without reading the body.
     */
    private static <T> T procesarRespuesta(final Response response, final Class<T> responseType) throws Exception {

        if (response.getStatus() >= 400) {
            if (response.getStatus() >= 500) {
                response.close();
                throw new Exception("ERROR_GENERAL");
            } else {
                switch (response.getStatus()) {
                    case 403:
                        response.close();
                        throw new BusinessException("ERROR_SEGURIDAD");
                    case 422:
                        throw response.readEntity(BusinessException.class);
                    default:
                        response.close();
                        throw new BusinessException("ERROR_INVOCACION_CLIENTE_" + response.getStatus());
                }
            }
        }
        if (responseType == null) {
            return null;
        }
        return response.readEntity(responseType);
    }

    /**
     * Sends a plain-text GET for the given version and returns the body as sent, whatever the
     * status; any exception is logged and turned into null.
     */
    public String validateVersion(final String version) {
        try {
            final WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT)
                    .path("version")
                    .path("/")
                    .path(version);
            logger.info("URL: " + URL + target.getUri().getPath());
            final Response response = target
                    .request(MediaType.TEXT_PLAIN_TYPE)
                    .get();
            return response.readEntity(String.class);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "validateVersion exception", e);
            return null;
        }
    }

    /**
     * Posts an empty text body to the statistics path and returns true only for an exact 200, so
     * 201 or 204 give false. status starts at 0, so a failed call yields false, and the return
     * inside finally means this method never throws.
     */
    public boolean sendSignStatistics(final String metodo, final String tipoDispositivo, final String extension, final String fecha) {
        int status = 0;
        try {
            final WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT)
                    .path("estadisticas")
                    .path("/")
                    .path(metodo)
                    .path("/")
                    .path(tipoDispositivo)
                    .path("/")
                    .path(extension)
                    .path("/")
                    .path(fecha);
            logger.log(Level.INFO, "URL: {0}{1}", new Object[]{URL, target.getUri().getPath()});
            final Response response = target
                    .request(MediaType.TEXT_PLAIN_TYPE)
                    .post(Entity.entity("", MediaType.TEXT_PLAIN));
            status = response.getStatus();
            response.close();
            logger.log(Level.INFO, "Respuesta del guardado de estadisticas: {0}", status);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Respuesta del guardado de estadisticas: Exception ", e);
        } finally {
            return status == 200;
        }
    }

}
