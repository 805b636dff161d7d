/*
 * Carries three mutable values with plain getters and setters and no checks; each stays null until
 * it is set.
 */
package uy.ub.agesic.fd.dto;

import java.time.LocalDateTime;

/**
 * The statistic of one signature; ClienteRest.sendFileSigned puts its fields in the URL.
 */
public class FirmaDTO {

    /**
     * A date-time with no zone or offset, so it reads as the clock time of the machine that set
     * it.
     */
    private LocalDateTime fecha;

    private String metodo;

    private String tipoDispositivo;

    public LocalDateTime getFecha() {
        return fecha;
    }

    public void setFecha(LocalDateTime fecha) {
        this.fecha = fecha;
    }

    public String getMetodo() {
        return metodo;
    }

    public void setMetodo(String metodo) {
        this.metodo = metodo;
    }

    public String getTipoDispositivo() {
        return tipoDispositivo;
    }

    public void setTipoDispositivo(String tipoDispositivo) {
        this.tipoDispositivo = tipoDispositivo;
    }
}
