/*
 * Holds one archivo entry of a process as read from JSON: the server identifier used to download
 * it, and its file name.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON fields this class lacks are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchivosDTO {

    private String identificador;

    private String nombre;

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
