/*
 * Starts the JavaFX application, stores the named command-line parameters and the configuration in
 * the shared ProcesoHolder, then collects the documents to sign as SofisFile objects. In
 * external-system mode, the server version check and the process lookup run first, and each
 * archivo of the process is then downloaded by its identifier with the same key. In the other
 * mode, the unnamed arguments are read from disk. A failure or an empty result shows an alert and
 * exits before any view loads, so later screens can rely on the process and the file list being
 * set in the holder.
 */
package uy.ub.agesic.fd.application;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.commons.lang3.exception.ExceptionUtils;

import uy.ub.agesic.fd.business.validation.UtilsValidation;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ArchivosDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.endpoints.ClienteRest;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * The start. With --sistema=EXTERNOS the documents of the process --identificador (key --clave)
 * are read from the platform at --url; otherwise the unnamed arguments are the local PDF and XML
 * files to sign. Then the device is chosen.
 */
public class AppViewer extends Application {

    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    /**
     * The single ProcesoHolder instance, shared with the controllers that run after start.
     */
    private final ProcesoHolder holder = ProcesoHolder.getInstance();
    private final AlertasUtil alerta = new AlertasUtil();

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // A parameter that was not given yields null, so each setter below may receive null;
        // without --config only the bundled configuration is loaded.
        Map<String, String> parametros = getParameters().getNamed();
        holder.setCfgUtil(new ConfigurationUtil(parametros.get("config")));
        holder.setUserAgent(UserAgent.parseUserAgentString(System.getProperty("os.name")));
        holder.setParemeterSistema(parametros.get("sistema"));
        holder.setParemeterIdentifier(parametros.get("identificador"));
        holder.setParemeterPassword(parametros.get("clave"));
        holder.setParemeterUrl(parametros.get("url"));
        holder.setParemeterMetodo(parametros.get("metodo"));
        MessagesUtil msgUtil = holder.getMsgUtil();

        List<SofisFile> archivos = new ArrayList<>();
        try {
            // This check reads the sistema value stored above, so it has to come after
            // setParemeterSistema.
            if (UtilsValidation.isSistemasExternos()) {
                ClienteRest cliente = new ClienteRest();
                // Only the exact answer "false" stops the program; any other text, including null,
                // lets it go on.
                if ("false".equals(cliente.validateVersion(holder.getCfgUtil().getValue("VERSION")))) {
                    terminar(msgUtil.getValue("MSG_VERSION_INVALIDA"));
                    return;
                }
                ProcesoDTO proceso = cliente.getProceso(holder.getParemeterIdentifier(), holder.getParemeterPassword());
                // A null process ends with a warning before getArchivos is reached.
                if (proceso == null) {
                    terminar(msgUtil.getValue("MSG_PROCESO_INEXISTENTE"));
                    return;
                }
                holder.setProceso(proceso);
                for (ArchivosDTO archivo : proceso.getArchivos()) {
                    // Each stream is closed once its bytes are read, and the server identifier is
                    // kept so the signed copy can be matched to its archivo.
                    try (InputStream is = cliente.getArchivo(archivo.getIdentificador(), holder.getParemeterPassword())) {
                        archivos.add(new SofisFile(archivo.getNombre(), is.readAllBytes(), archivo.getIdentificador()));
                    }
                }
            } else {
                for (String ruta : getParameters().getUnnamed()) {
                    // Resolving to an absolute path makes getParent below non-null even for a bare
                    // name such as a.pdf.
                    File file = new File(ruta).getAbsoluteFile();
                    archivos.add(new SofisFile(file.getName(), Files.readAllBytes(file.toPath()), null));
                    // The signed files go to the folder of the first argument, e.g. /docs/a.pdf
                    // then /tmp/b.xml gives /docs/.
                    if (holder.getDirectorySignedFiles() == null) {
                        holder.setDirectorySignedFiles(file.getParent() + File.separator);
                    }
                }
                if (archivos.isEmpty()) {
                    terminar(msgUtil.getValue("MSG_SIN_ARCHIVOS"));
                    return;
                }
                // Local files get an empty ProcesoDTO, so the device view can set the device type
                // on a non-null process.
                holder.setProceso(new ProcesoDTO());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error al cargar los documentos", e);
            // The message shown is that of the innermost cause, not that of the wrapping
            // exception.
            alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), ExceptionUtils.getRootCause(e).getMessage());
            // Platform.exit does not end this method, so the return is needed or the view below
            // would still be loaded.
            Platform.exit();
            return;
        }
        // The list is stored only after every file has loaded, so a failure above never leaves a
        // partial list in the holder.
        holder.setSofisFile(archivos);
        stage.setScene(new Scene(FXMLLoader.load(AppViewer.class.getResource("/SeleccionarDispositivo.fxml"))));
        stage.show();
    }

    /**
     * Shows a modal warning, waits until it is closed, then exits the platform; callers must still
     * return on their own.
     */
    private void terminar(String advertencia) {
        alerta.displayAlertWarning(advertencia);
        Platform.exit();
    }
}
