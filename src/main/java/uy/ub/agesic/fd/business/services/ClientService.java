package uy.ub.agesic.fd.business.services;

import java.security.KeyStore;

import javafx.event.Event;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.AlertasUtil;

public class ClientService {

    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();

    /**
     * Exactly one of event and ke is non-null: the click or the key that started signing. The
     * documents are signed off the UI thread with the selected certificate; a key on a token is
     * used through the token's provider, a key from a file through the default one.
     */
    public void firmar(ActionEvent event, KeyEvent ke) {
        Event origen = event != null ? event : ke;
        stageHolder.setEvent(origen);
        stageHolder.setStage((Stage) ((Node) origen.getSource()).getScene().getWindow());

        SofisCertificate cert = holder.getCertificateSeleceted();
        KeyStore ks = cert.getKeyStore();
        String typeProvider = "PKCS11".equals(ks.getType()) ? ks.getProvider().getName() : "";

        new SignBackgroundWorkerService(cert, holder.getProceso().getPassword(), holder.getSofisFile(), null,
                holder.getUuid(), false, holder.getOpciones(), typeProvider, new AlertasUtil()).execute();
    }
}
