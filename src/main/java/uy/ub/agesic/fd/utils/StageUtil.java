package uy.ub.agesic.fd.utils;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens the views of src/main/resources by name, e.g. "Firmar" loads /Firmar.fxml.
 */
public class StageUtil {

    /**
     * The view replaces the scene of the window of the event's source, which is shown again if
     * it was closed.
     */
    public void open(Event event, String view) throws IOException {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setScene(new Scene(cargar(view)));
        stage.show();
    }

    public void openDialog(Event event, String view) throws IOException {
        Stage stage = new Stage();
        stage.setScene(new Scene(cargar(view)));
        stage.show();
    }

    public void close(ActionEvent event) {
        ((Node) event.getSource()).getScene().getWindow().hide();
    }

    private Parent cargar(String view) throws IOException {
        return FXMLLoader.load(StageUtil.class.getResource("/" + view + ".fxml"));
    }
}
