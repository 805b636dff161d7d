/*
 * Tests of ClienteRest and of the signing flow for an external system, run against the server
 * script started once for the class on a free port. Each process is a folder under procesos named
 * by its identifier. It holds a clave file with the expected key, an optional firmantes count and
 * the documents. The server writes estado, firmas and firmados there, and the tests read these to
 * check results. The shared holder's URL points at the server before each test and is cleared
 * after all of them.
 */
package uy.ub.agesic.fd.endpoints;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.Pruebas.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ArchivosDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.TipoDispositivoEnum;
import uy.ub.agesic.fd.exceptions.TechnicalException;
import uy.ub.agesic.fd.utils.SofisFile;

class ClienteRestTest {

    private static final String ARCHIVO = TipoDispositivoEnum.ARCHIVO_DISCO.getText();
    private static Path carpeta;
    private static Process servidor;
    private static int puerto;

    @BeforeAll
    static void arrancarServidor() throws Exception {
        iniciar();
        carpeta = Files.createDirectories(DIR.resolve("procesos"));
        puerto = puertoLibre();
        servidor = servidor(carpeta, puerto);
    }

    @AfterAll
    static void detenerServidor() {
        servidor.destroy();
        // The holder outlives this class, so other test classes must not inherit its URL or
        // system.
        holder.setParemeterUrl(null);
        holder.setParemeterSistema(null);
    }

    @BeforeEach
    void apuntarAlServidor() {
        // Set again for each test because atraviesaElProxyDeLasPreferencias replaces it.
        holder.setParemeterUrl("http://localhost:" + puerto + "/");
    }

    @Test
    void validarVersion() {
        // The server was started reporting 1.0.0; the answers come back as strings, not booleans.
        assertEquals("true", new ClienteRest().validateVersion("1.0.0"));
        assertEquals("false", new ClienteRest().validateVersion("0.9.5"));
    }

    @Test
    void procesoYSusArchivos() throws Exception {
        File documento = pdf("leido.pdf", 1);
        // The key to read a process is clave- followed by its identifier, as proceso writes it.
        proceso("p-leido", null, documento);
        ProcesoDTO proceso = new ClienteRest().getProceso("p-leido", "clave-p-leido");
        assertEquals("leido.pdf", proceso.getArchivos().get(0).getNombre());
        assertArrayEquals(Files.readAllBytes(documento.toPath()),
                new ClienteRest().getArchivo(proceso.getArchivos().get(0).getIdentificador(), "clave-p-leido").readAllBytes());
    }

    @Test
    void dosFirmantesFinalizaTrasLaSegundaRonda() throws Exception {
        String p12 = p12("rondas.p12", "Firmante Rondas");
        proceso("p-rondas", 2, pdf("rondas.pdf", 2));
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        // Statistics are enabled here, so both rounds also send them; the finally block turns them
        // off again.
        prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", true);
        try {
            cargarProceso("p-rondas");
            esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
            // After one of two signatures the process must not be finished.
            assertFalse(Files.exists(carpeta.resolve("p-rondas/estado")));

            cargarProceso("p-rondas");
            esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
        } finally {
            prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false);
        }
        // The second round finishes it: estado is FN, and rondas.pdf.2 holds both signatures.
        assertEquals("FN", Files.readString(carpeta.resolve("p-rondas/estado")));
        assertEquals(2, firmantesPdf(carpeta.resolve("p-rondas/firmados/rondas.pdf.2").toFile()).size());
        assertTrue(Files.readString(carpeta.resolve("p-rondas/firmas")).contains("rondas.pdf 20"));
        assertTrue(Files.readString(carpeta.resolve("p-rondas/firmas")).contains(" APLICATIVO ARCHIVO"));
    }

    @Test
    void documentoRechazadoPorElServidor() throws Exception {
        String p12 = p12("rechazo.p12", "Rechazo");
        File documento = pdf("rechazo.pdf", 1);
        proceso("p-rechazo", null, documento);
        cargarProceso("p-rechazo");
        // Replacing the files with one carrying the identifier p-rechazo_7 makes the server refuse
        // the signed upload, which shows as the communication alert and no firmados folder.
        holder.setSofisFile(List.of(new SofisFile("rechazo.pdf", Files.readAllBytes(documento.toPath()), "p-rechazo_7")));
        firmar(ARCHIVO, p12, CLAVE);
        assertTrue(cerrarAlerta().contains(new MessagesUtil(null).getValue("MSG_ERROR_COMUNICACION_DOCUMENTOS")));
        assertFalse(Files.exists(carpeta.resolve("p-rechazo/firmados")));

        // The server can't save the state at the end: "estado" points into a missing folder.
        proceso("p-sin-estado", null, pdf("sin-estado.pdf", 1));
        Files.createSymbolicLink(carpeta.resolve("p-sin-estado/estado"), carpeta.resolve("no-existe/estado"));
        cargarProceso("p-sin-estado");
        Stage stage = firmar(ARCHIVO, p12, CLAVE);
        // The failed finish still gives the communication alert and leaves no confirmation label.
        assertTrue(cerrarAlerta().contains(new MessagesUtil(null).getValue("MSG_ERROR_COMUNICACION_DOCUMENTOS")));
        assertNull(enFx(() -> buscar(stage, "lblConfirmacion")));
    }

    @Test
    void atraviesaElProxyDeLasPreferencias() {
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        prefs.put("HOST", "localhost");
        prefs.put("PORT", String.valueOf(puerto));
        try {
            // The .invalid domain never resolves, so a true answer means the request went through
            // the proxy set in HOST and PORT, here the server itself.
            holder.setParemeterUrl("http://servidor.invalid/");
            assertEquals("true", new ClienteRest().validateVersion("1.0.0"));
        } finally {
            prefs.remove("HOST");
            prefs.remove("PORT");
        }
    }

    @Test
    void estadosDeErrorDelServidor() throws Exception {
        proceso("p-estados", null, pdf("estados.pdf", 1));
        // A wrong key, an unknown process, a missing clave file and a finished process each map to
        // their own cause message.
        assertEquals("ERROR_SEGURIDAD", error("p-estados", "incorrecta"));
        assertEquals("ERROR_INVOCACION_CLIENTE_404", error("p-inexistente", "clave"));
        Files.delete(carpeta.resolve("p-estados/clave"));
        assertEquals("ERROR_GENERAL", error("p-estados", "clave-p-estados"));
        proceso("p-finalizado", null, pdf("finalizado.pdf", 1));
        Files.writeString(carpeta.resolve("p-finalizado/estado"), "FN");
        assertEquals("El proceso p-finalizado ya fue finalizado", error("p-finalizado", "clave-p-finalizado"));
    }

    private static String error(String identificador, String clave) {
        // The TechnicalException wraps the server's error, and its cause's message carries the
        // status.
        return assertThrows(TechnicalException.class, () -> new ClienteRest().getProceso(identificador, clave))
                .getCause().getMessage();
    }

    /**
     * Builds a process folder; a null firmantes writes no count file.
     */
    private static void proceso(String identificador, Integer firmantes, File... documentos) throws Exception {
        Path dir = Files.createDirectories(carpeta.resolve(identificador));
        Files.writeString(dir.resolve("clave"), "clave-" + identificador);
        if (firmantes != null) {
            Files.writeString(dir.resolve("firmantes"), firmantes.toString());
        }
        for (File documento : documentos) {
            Files.copy(documento.toPath(), dir.resolve(documento.getName()));
        }
    }

    /**
     * The holder as the start leaves it for the external system.
     */
    private static void cargarProceso(String identificador) throws Exception {
        // preparar with no files resets the holder; EXTERNOS then switches it from local mode to
        // the external system.
        preparar(null);
        holder.setParemeterSistema("EXTERNOS");
        ClienteRest cliente = new ClienteRest();
        holder.setProceso(cliente.getProceso(identificador, "clave-" + identificador));
        List<SofisFile> archivos = new ArrayList<>();
        for (ArchivosDTO archivo : holder.getProceso().getArchivos()) {
            // Each file keeps the identifier the server gave it, since the signed upload refers to
            // that identifier.
            archivos.add(new SofisFile(archivo.getNombre(),
                    cliente.getArchivo(archivo.getIdentificador(), "clave-" + identificador).readAllBytes(),
                    archivo.getIdentificador()));
        }
        holder.setSofisFile(archivos);
    }
}
