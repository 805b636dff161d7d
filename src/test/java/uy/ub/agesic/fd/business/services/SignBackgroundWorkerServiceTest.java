/*
 * End-to-end tests of the background signing, run from the Firmar window with a PKCS#12 file on
 * disk. PDFs get a signature on their last page and can be signed again. XML files get an
 * enveloped signature next to the PDFs, while other types are skipped. An unwritable output folder
 * ends in an error alert. Usage statistics that fail to send wait in the user preferences until a
 * later signing sends them.
 */
package uy.ub.agesic.fd.business.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.Pruebas.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.stage.Stage;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.TipoDispositivoEnum;

class SignBackgroundWorkerServiceTest {

    private static final String ARCHIVO = TipoDispositivoEnum.ARCHIVO_DISCO.getText();

    @BeforeAll
    static void iniciarFx() throws Exception {
        iniciar();
    }

    @Test
    void pdfFirmadoEnLaUltimaPaginaYFirmadoOtraVez() throws Exception {
        String p12 = p12("pdf.p12", "Firmante Pdf");
        preparar(null, pdf("contrato.pdf", 3));
        esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
        // Signing the first output again appends -firmado a second time and must leave two valid
        // signatures by the same signer.
        preparar(null, DIR.resolve("contrato-firmado.pdf").toFile());
        esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
        assertEquals(List.of("CN=Firmante Pdf", "CN=Firmante Pdf"),
                firmantesPdf(DIR.resolve("contrato-firmado-firmado.pdf").toFile()));
    }

    @Test
    void xmlFirmadoJuntoAlPdfYOtrosTiposSaltados() throws Exception {
        String p12 = p12("xml.p12", "Firmante Xml");
        File xml = Files.writeString(DIR.resolve("factura.xml"), "<factura><total>100</total></factura>").toFile();
        File txt = Files.writeString(DIR.resolve("nota.txt"), "hola").toFile();
        preparar(null, pdf("anexo.pdf", 1), xml, txt);
        esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));

        assertEquals(List.of("CN=Firmante Xml"), firmantesPdf(DIR.resolve("anexo-firmado.pdf").toFile()));
        // The .txt file produces no signed copy.
        assertFalse(Files.exists(DIR.resolve("nota-firmado.txt")));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(DIR.resolve("factura-firmado.xml").toFile());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(p12), CLAVE.toCharArray());
        // The p12 alias equals the common name, so the public key found under it must validate the
        // Signature element appended by the signer.
        DOMValidateContext ctx = new DOMValidateContext(ks.getCertificate("Firmante Xml").getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
    }

    @Test
    void carpetaQueNoSePuedeEscribirTerminaEnError() throws Exception {
        String p12 = p12("carpeta.p12", "Carpeta");
        preparar(null, pdf("carpeta.pdf", 1));
        // Pointing the output at a folder that doesn't exist makes writing the signed file fail.
        holder.setDirectorySignedFiles(DIR.resolve("no-existe") + File.separator);
        Stage stage = firmar(ARCHIVO, p12, CLAVE);
        assertTrue(cerrarAlerta().contains(new MessagesUtil(null).getValue("MSG_ERROR_SIGNED_DOCUMENTOS")));
        // No confirmation label and a closed stage show that the failure ended the flow.
        assertNull(enFx(() -> buscar(stage, "lblConfirmacion")));
        assertFalse(stage.isShowing());
    }

    @Test
    void estadisticasFallidasQuedanPendientesYSeReenvian() throws Exception {
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", true);
        // Nothing listens on this port yet, so the first statistics send fails.
        int puerto = puertoLibre();
        String p12 = p12("estadisticas.p12", "Estadisticas");
        try {
            preparar(null, pdf("estadistica.pdf", 1));
            holder.setParemeterUrl("http://localhost:" + puerto + "/");
            esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
            // The failed record is kept in ESTADISTICAS_PENDIENTES, starting with a comma and with
            // its fields joined by #.
            assertTrue(prefs.get("ESTADISTICAS_PENDIENTES", "").startsWith(",APLICATIVO#ARCHIVO#pdf#"));

            Path carpeta = Files.createDirectories(DIR.resolve("servidor-estadisticas"));
            Process servidor = servidor(carpeta, puerto);
            try {
                esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
            } finally {
                servidor.destroy();
            }
            // Once the server runs, the next signing sends the pending record together with the
            // new one, so the queue is empty and the server stored two lines.
            assertEquals("", prefs.get("ESTADISTICAS_PENDIENTES", null));
            assertEquals(2, Files.readAllLines(carpeta.resolve("estadisticas.txt")).size());
        } finally {
            // Preferences persist outside the JVM and the holder is shared, so both are reset even
            // when an assertion fails.
            prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false);
            holder.setParemeterUrl(null);
        }
    }
}
