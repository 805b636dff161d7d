/*
 * Server reply with a message and an error message; ClientValidation counts a blank error as
 * success.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown reply fields are ignored, so extra fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MensajesDTO {

    private String mensaje;

    private String mensajeError;

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getMensajeError() {
        return mensajeError;
    }

    public void setMensajeError(String mensajeError) {
        this.mensajeError = mensajeError;
    }
}
