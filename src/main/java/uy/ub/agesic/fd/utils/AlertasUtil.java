/*
 * Shows modal error and warning dialogs; each call blocks in showAndWait until the user closes it,
 * so it must run on the JavaFX application thread.
 */
package uy.ub.agesic.fd.utils;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class AlertasUtil {

    public void displayAlertError(String header, String content) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public void displayAlertWarning(String content) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
