/*
 * Builds the device choice screen from the enum values. On acceptance it records the chosen
 * device's short text in the shared process and moves this window to the signing view. All buttons
 * share one toggle group, so at most one is selected. The process object must already have been
 * set by the start-up code.
 */
package uy.ub.agesic.fd.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.TipoDispositivoEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * One choice per device type; accepting opens Firmar for it in the same window.
 */
public class SeleccionarDispositivoController implements Initializable {

    private static final Logger logger = Logger.getLogger(SeleccionarDispositivoController.class.getName());
    private final ProcesoHolder holder = ProcesoHolder.getInstance();
    private final MessagesUtil msgUtil = holder.getMsgUtil();
    private final AlertasUtil alerta = new AlertasUtil();
    private final ToggleGroup tgDispositivos = new ToggleGroup();

    @FXML
    private VBox vbDispositivos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (TipoDispositivoEnum tipo : TipoDispositivoEnum.values()) {
            // The label is the message whose key is the constant name, e.g. TOKEN_ABITAB, so every
            // constant needs a matching message.
            RadioButton opcion = new RadioButton(msgUtil.getValue(tipo.name()));
            opcion.setId(tipo.name());
            // The constant is kept as user data, so the handler reads it back without parsing the
            // label.
            opcion.setUserData(tipo);
            opcion.setToggleGroup(tgDispositivos);
            vbDispositivos.getChildren().add(opcion);
        }
    }

    @FXML
    private void handlerAceptar(ActionEvent event) {
        Toggle elegido = tgDispositivos.getSelectedToggle();
        // With nothing selected, a warning is shown and the user stays on this screen.
        if (elegido == null) {
            alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECCIONAR_DISPOSITIVO"));
            return;
        }
        // Only the short text is stored, e.g. CI for CEDULA_IDENTIDAD.
        holder.getProceso().setTipoDispositivo(((TipoDispositivoEnum) elegido.getUserData()).getText());
        try {
            // If the view fails to load, the choice screen stays in place and an error alert is
            // shown.
            new StageUtil().open(event, "Firmar");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "handlerAceptar", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"),
                    msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }
}
