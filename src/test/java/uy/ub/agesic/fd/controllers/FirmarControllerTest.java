/*
 * Tests of the device selection and Firmar windows. They check which device types show the file
 * chooser, and signing with one or several certificates from a PKCS#12 file. They sign through a
 * SoftHSM2 token after a wrong PIN. They trigger the alerts for missing data, a wrong password, a
 * missing token driver and no valid certificate. They also leave Firmar by changing method or
 * cancelling, each by click and by Enter.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.Pruebas.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.Pruebas;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.TipoDispositivoEnum;

class FirmarControllerTest {

    private static final String ARCHIVO = TipoDispositivoEnum.ARCHIVO_DISCO.getText();
    private static final String CEDULA = TipoDispositivoEnum.CEDULA_IDENTIDAD.getText();
    private final MessagesUtil msg = new MessagesUtil(null);

    @BeforeAll
    static void iniciarFx() throws Exception {
        iniciar();
    }

    @Test
    void seleccionarDispositivoAbreFirmarConElSelectorSoloParaArchivo() throws Exception {
        preparar(null, pdf("seleccion.pdf", 1));
        Stage vacia = abrir("SeleccionarDispositivo");
        // Accepting with no device chosen must give the selection alert.
        Platform.runLater(() -> ((Button) buscar(vacia, "btnAceptar")).fire());
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_SELECCIONAR_DISPOSITIVO")));
        for (TipoDispositivoEnum tipo : TipoDispositivoEnum.values()) {
            Stage stage = abrir("SeleccionarDispositivo");
            // Each radio button's id is the enum constant's name.
            boolean selectorVisible = enFx(() -> {
                ((RadioButton) buscar(stage, tipo.name())).setSelected(true);
                ((Button) buscar(stage, "btnAceptar")).fire();
                stage.close();
                // After Aceptar the same stage holds the Firmar controls, so txtFile is looked up
                // there; the holder must also receive the type's text.
                return buscar(stage, "txtFile").isVisible();
            });
            assertEquals(tipo == TipoDispositivoEnum.ARCHIVO_DISCO, selectorVisible, tipo.name());
            assertEquals(tipo.getText(), holder.getProceso().getTipoDispositivo());
        }
        enFx(() -> {
            vacia.close();
            return null;
        });
    }

    @Test
    void archivoConUnCertificadoFirmaAlInstante() throws Exception {
        String p12 = p12("uno.p12", "Uno");
        preparar(null, pdf("unico.pdf", 1));
        esperarConfirmacion(firmar(ARCHIVO, p12, CLAVE));
        assertEquals(List.of("CN=Uno"), firmantesPdf(DIR.resolve("unico-firmado.pdf").toFile()));
    }

    @Test
    void variosCertificadosSeFirmaConElElegido() throws Exception {
        p12("varios.p12", "Ana");
        // Two entries in one file make Firmar show a certificate list instead of signing at once.
        String p12 = p12("varios.p12", "Beto");
        preparar(null, pdf("varios.pdf", 1));
        Stage stage = firmar(ARCHIVO, p12, CLAVE);
        ComboBox<Object> combo = buscar(stage, "cboCertificados");
        // Waits for the list to show both aliases and a preselected value before Beto is chosen.
        esperar(() -> combo.isVisible() && combo.getItems().size() == 2 && combo.getValue() != null);
        enFx(() -> {
            combo.getSelectionModel().select(combo.getItems().stream().filter(c -> c.toString().equals("Beto")).findFirst().get());
            // ENTER on btnFirmar signs just as a click does.
            buscar(stage, "btnFirmar").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        esperarConfirmacion(stage);
        assertEquals(List.of("CN=Beto"), firmantesPdf(DIR.resolve("varios-firmado.pdf").toFile()));
    }

    @Test
    void tokenListaSusCertificadosYFirma() throws Exception {
        token();
        File config = DIR.resolve("token.properties").toFile();
        // The token driver comes from this properties file, which maps a device key to the
        // SoftHSM2 library.
        Files.writeString(config.toPath(), "Gemalto_LINUX=" + SOFTHSM + "\n");
        preparar(config.getPath(), pdf("token.pdf", 2));
        // 0000 is not the token's PIN, so the first try must fail with the invalid-password alert.
        firmar(CEDULA, "", "0000");
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_CONTRASENIA_INVALIDA")));
        enFx(Pruebas::cerrarVentanas);

        esperarConfirmacion(firmar(CEDULA, "", PIN));
        // The program registers a SunPKCS11 provider under this name when it loads the token
        // library.
        assertTrue(Security.getProvider("SunPKCS11-Gemalto") != null);
        assertEquals(List.of("CN=Titular Token"), firmantesPdf(DIR.resolve("token-firmado.pdf").toFile()));
    }

    @Test
    void datosFaltantesOContraseniaIncorrecta() throws Exception {
        String p12 = p12("clave.p12", "Clave");
        preparar(null, pdf("clave.pdf", 1));
        // Card signing with an empty password, disk signing with no file and a wrong p12 password
        // each give their own alert.
        firmar(CEDULA, "", "");
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_CONTRASENIA_EMPTY")));
        firmar(ARCHIVO, "", CLAVE);
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_VALIDATION_REQUIRED")));
        firmar(ARCHIVO, p12, "incorrecta");
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_CONTRASENIA_INVALIDA")));
        enFx(Pruebas::cerrarVentanas);
    }

    @Test
    void tokenSinControladorMuestraLosModelos() throws Exception {
        preparar(null, pdf("driver.pdf", 1));
        // Removing the provider that a token test may have registered forces the driver lookup;
        // removeProvider does nothing when no such provider is registered.
        Security.removeProvider("SunPKCS11-Gemalto");
        firmar(TipoDispositivoEnum.TOKEN_CORREO.getText(), "", PIN);
        // The first alert lists the known token models, among them Otro; the second asks for the
        // token to be connected.
        assertTrue(cerrarAlerta().contains("Otro"));
        assertTrue(cerrarAlerta().contains(msg.getValue("X_DEVICE_TOKEN_CONNECT")));
        enFx(Pruebas::cerrarVentanas);
    }

    @Test
    void sinCertificadoVigente() throws Exception {
        // Started two years ago and valid for 30 days, the only certificate is expired, so none
        // can be offered.
        String p12 = p12("vencido.p12", "Vencido", "-startdate", "-2y", "-validity", "30");
        preparar(null, pdf("vencido.pdf", 1));
        firmar(ARCHIVO, p12, CLAVE);
        assertTrue(cerrarAlerta().contains(msg.getValue("MSG_EMPTY_CERTIFICADOS")));
        enFx(Pruebas::cerrarVentanas);
    }

    @Test
    void cambiarMetodoYCancelarConClicOEnter() throws Exception {
        preparar(null, pdf("navegar.pdf", 1));
        holder.getProceso().setTipoDispositivo(ARCHIVO);
        // Four runs in all: each button by click and by ENTER.
        for (boolean enter : new boolean[] {false, true}) {
            for (String boton : new String[] {"btnCambiarMetodo", "btnCancelar"}) {
                Stage stage = abrir("Firmar");
                boolean seleccion = enFx(() -> {
                    Button b = buscar(stage, boton);
                    if (enter) {
                        b.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                    } else {
                        b.fire();
                    }
                    // A showing window with btnAceptar means the device selection opened; this is
                    // checked before cerrarVentanas closes everything.
                    boolean abierta = Window.getWindows().stream()
                            .anyMatch(w -> w.isShowing() && w.getScene().lookup("#btnAceptar") != null);
                    cerrarVentanas();
                    return abierta;
                });
                assertFalse(stage.isShowing(), boton);
                // Only btnCambiarMetodo opens the selection, but both buttons close Firmar.
                assertEquals(boton.equals("btnCambiarMetodo"), seleccion, boton);
            }
        }
    }
}
