package uy.ub.agesic.fd.business.validation;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.dto.MensajesDTO;

public class ClientValidation {

    /**
     * A missing answer or one with an error message means the server rejected the document.
     */
    public boolean validationRequestSendFilesSigned(MensajesDTO mensaje) {
        return mensaje != null && StringUtils.isBlank(mensaje.getMensajeError());
    }
}
