/*
 * Helpers that let JUnit tests drive the signing program end to end. iniciar must run first: it
 * clears target/pruebas, registers BouncyCastle and starts the JavaFX runtime once per JVM. Tests
 * then fill the shared ProcesoHolder with preparar and open views with abrir or firmar. They read
 * results through enFx, esperar and cerrarAlerta, which run their checks on the JavaFX thread. Key
 * material comes from keytool-made PKCS#12 files or a SoftHSM2 token, PDFs come from iText, and
 * outside commands run through ejecutar.
 */
package uy.ub.agesic.fd;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * What the tests share: the JavaFX thread, the program's windows and alerts, certificates made by
 * keytool, a SoftHSM2 token, PDF files and the stand-in server.
 */
public final class Pruebas {

    /**
     * All generated files live here; iniciar deletes the folder once per JVM, so test classes in
     * one run share it and must use distinct file names.
     */
    public static final Path DIR = Paths.get("target", "pruebas").toAbsolutePath();
    /**
     * CLAVE is both the store and the key password of every p12 file; PIN is the token's user and
     * SO PIN.
     */
    public static final String CLAVE = "secreto";
    public static final String PIN = "1234";
    public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    public static final ProcesoHolder holder = ProcesoHolder.getInstance();
    private static boolean iniciado = false;

    private Pruebas() {
    }

    public static synchronized void iniciar() throws Exception {
        if (!iniciado) {
            FileUtils.deleteDirectory(DIR.toFile());
            Files.createDirectories(DIR);
            Security.addProvider(new BouncyCastleProvider());
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
            iniciado = true;
        }
    }

    /**
     * Blocks the caller until the task has run on the JavaFX thread, for up to 30 seconds;
     * exceptions from the task arrive wrapped in an ExecutionException. Called from the JavaFX
     * thread itself, it would wait on its own queue until the timeout.
     */
    public static <T> T enFx(Callable<T> tarea) throws Exception {
        FutureTask<T> futuro = new FutureTask<>(tarea);
        Platform.runLater(futuro);
        return futuro.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 300 times with 100 ms pauses, about 30 seconds plus the time of the checks, and
     * runs each check on the JavaFX thread.
     */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (enFx(condicion)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("La condición no se cumplió a tiempo");
    }

    /**
     * Waits for an alert or dialog, closes it with its first button and returns its texts.
     */
    public static String cerrarAlerta() throws Exception {
        // A one-element array lets the lambda hand back the text it reads.
        String[] texto = new String[1];
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    // Header, content and the items of each combo box are joined with spaces; a
                    // missing header shows as null, which callers ignore because they only test
                    // with contains.
                    texto[0] = pane.getHeaderText() + " " + pane.getContentText() + " " + pane.lookupAll(".combo-box")
                            .stream().map(c -> ((ComboBox<?>) c).getItems().toString()).collect(Collectors.joining());
                    ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
                    return true;
                }
            }
            return false;
        });
        return texto[0];
    }

    public static Stage abrir(String vista) throws Exception {
        return enFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(FXMLLoader.load(Pruebas.class.getResource("/" + vista + ".fxml"))));
            stage.show();
            return stage;
        });
    }

    /**
     * The cast is unchecked: a wrong type fails at the caller's assignment, and an unknown id
     * gives null.
     */
    public static <T extends Node> T buscar(Stage stage, String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    /**
     * The holder as the start leaves it in local mode, with the given files to sign.
     */
    public static void preparar(String config, File... archivos) throws Exception {
        holder.setCfgUtil(new ConfigurationUtil(config));
        holder.setUserAgent(UserAgent.parseUserAgentString("Linux"));
        // A null system parameter means local mode; signed files go to DIR and each file gets a
        // null identifier.
        holder.setParemeterSistema(null);
        holder.setProceso(new ProcesoDTO());
        holder.setDirectorySignedFiles(DIR + File.separator);
        List<SofisFile> lista = new ArrayList<>();
        for (File archivo : archivos) {
            lista.add(new SofisFile(archivo.getName(), Files.readAllBytes(archivo.toPath()), null));
        }
        holder.setSofisFile(lista);
    }

    /**
     * Opens Firmar for the device type, types the file and the password and presses Firmar.
     */
    public static Stage firmar(String tipoDispositivo, String archivo, String clave) throws Exception {
        holder.getProceso().setTipoDispositivo(tipoDispositivo);
        Stage stage = abrir("Firmar");
        enFx(() -> {
            ((TextField) buscar(stage, "txtFile")).setText(archivo);
            ((TextField) buscar(stage, "txtPassword")).setText(clave);
            return null;
        });
        // runLater instead of enFx lets the caller return at once, so it can wait for an alert or
        // for the confirmation while the button's handler is still working.
        Platform.runLater(() -> ((Button) buscar(stage, "btnFirmar")).fire());
        return stage;
    }

    public static void esperarConfirmacion(Stage stage) throws Exception {
        // Success shows as lblConfirmacion appearing in the still-open Firmar stage; closing every
        // window afterwards leaves the next test a clean desktop.
        esperar(() -> stage.isShowing() && buscar(stage, "lblConfirmacion") != null);
        enFx(Pruebas::cerrarVentanas);
    }

    /**
     * Closes every window; runs on the JavaFX thread.
     */
    public static Void cerrarVentanas() {
        // toList copies the windows first, since each close removes its stage from the list being
        // walked.
        Window.getWindows().stream().filter(w -> w instanceof Stage).toList().forEach(w -> ((Stage) w).close());
        return null;
    }

    /**
     * Adds a key pair with a self-signed certificate to a PKCS#12 file (created if missing).
     */
    public static String p12(String archivo, String cn, String... opciones) throws Exception {
        // The alias is the common name, so the certificate can later be found under it, and
        // several calls with the same file add several entries.
        List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", cn, "-keyalg", "RSA", "-dname", "CN=" + cn, "-storetype", "PKCS12",
                "-keystore", DIR.resolve(archivo).toString(), "-storepass", CLAVE, "-keypass", CLAVE));
        // Options replace the default 365-day validity entirely; for example, -startdate -2y
        // -validity 30 makes a certificate that ran out about 23 months ago.
        comando.addAll(opciones.length > 0 ? Arrays.asList(opciones) : Arrays.asList("-validity", "365"));
        ejecutar(comando.toArray(new String[0]));
        return DIR.resolve(archivo).toString();
    }

    public static File pdf(String nombre, int paginas) throws Exception {
        File archivo = DIR.resolve(nombre).toFile();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(archivo));
        doc.open();
        // Each page holds one paragraph, from Página 1 to Página n.
        for (int i = 1; i <= paginas; i++) {
            doc.add(new Paragraph("Página " + i));
            doc.newPage();
        }
        doc.close();
        return archivo;
    }

    /**
     * The common names of the signers of a PDF, after checking that every signature verifies and
     * lies on its last page.
     */
    public static List<String> firmantesPdf(File archivo) throws Exception {
        PdfReader reader = new PdfReader(archivo.getPath());
        AcroFields campos = reader.getAcroFields();
        List<String> firmantes = new ArrayList<>();
        for (String nombre : campos.getSignatureNames()) {
            PdfPKCS7 pkcs7 = campos.verifySignature(nombre);
            // A failed cryptographic check fails the test, and so does a first widget on any page
            // but the last.
            if (!pkcs7.verify() || campos.getFieldPositions(nombre).get(0).page != reader.getNumberOfPages()) {
                throw new AssertionError("Firma inválida: " + nombre);
            }
            // The subject comes back in RFC 2253 form, such as CN=Uno.
            firmantes.add(pkcs7.getSigningCertificate().getSubjectX500Principal().getName());
        }
        return firmantes;
    }

    /**
     * A SoftHSM2 token, in the folder that SOFTHSM2_CONF (set by the build) names, holding the key
     * and certificate of a new PKCS#12 file. keytool imports them, so this JVM never logs in.
     */
    public static synchronized void token() throws Exception {
        Path tokens = DIR.resolve("tokens");
        // An existing tokens folder marks that the token was made earlier in this run, so later
        // calls reuse it.
        if (Files.exists(tokens)) {
            return;
        }
        Files.createDirectories(tokens);
        Files.writeString(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\n");
        // --free takes the first free slot; the same PIN serves as user PIN and SO PIN.
        ejecutar("softhsm2-util", "--init-token", "--free", "--label", "prueba", "--so-pin", PIN, "--pin", PIN);
        Path cfg = DIR.resolve("importar.cfg");
        Files.writeString(cfg, "name = Importar\nlibrary = " + SOFTHSM + "\n");
        // keytool reaches the token through SunPKCS11 with the config written above; a PKCS11
        // destination needs NONE as its keystore path.
        ejecutar(System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-srckeystore",
                p12("token.p12", "Titular Token"), "-srcstoretype", "PKCS12", "-srcstorepass", CLAVE,
                "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", PIN,
                "-addprovider", "SunPKCS11", "-providerarg", cfg.toString());
    }

    /**
     * Starts the stand-in server of stubs/ on a free port over the given folder of processes.
     */
    public static Process servidor(Path carpeta, int puerto) throws Exception {
        // The java launcher runs the script directly with the port, the process folder and the
        // version 1.0.0 it reports; its output goes to servidor.log.
        Process proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorFirma.java",
                String.valueOf(puerto), carpeta.toString(), "1.0.0")
                .redirectErrorStream(true).redirectOutput(DIR.resolve("servidor.log").toFile()).start();
        // The server counts as ready once a TCP connection succeeds, with up to 300 tries 100 ms
        // apart.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", puerto)) {
                return proceso;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("El servidor no arrancó");
    }

    public static int puertoLibre() throws Exception {
        // Port 0 makes the system pick a free port, which is free again once the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void ejecutar(String... comando) throws Exception {
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so that a full pipe cannot stall the command,
        // and it goes into the failure message.
        String salida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new AssertionError(String.join(" ", comando) + ": " + salida);
        }
    }
}
