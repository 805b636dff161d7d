/*
 * Carries one signing process between the REST service and the rest of the program. Jackson fills
 * it from the JSON that ClienteRest.getProceso reads, and other code reads and updates it through
 * plain getters and setters. It holds the process key, the signer and applied-signature counts,
 * the server messages, the device and credential inputs, and two nested lists: one of files and
 * one of signer details. Setters store the references they are given, with no copying or checks.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Makes Jackson drop JSON properties that have no matching property here instead of failing the
 * whole read, so extra fields from the server do not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcesoDTO {

    /**
     * After a successful getProceso, this field and claveSeguridad hold the values that were sent
     * in the request. They are set after parsing, so they do not come from the response body.
     */
    private String identificador;

    private String claveSeguridad;

    /**
     * Integer rather than int, so a count missing from the JSON stays null instead of becoming 0.
     */
    private Integer cantidadFirmantes;

    private Integer catidadFirmasAplicadas;

    private String mensaje;

    private String mensajeError;

    private String tipoDispositivo;

    private String pin;

    private String path;

    private String password;

    /**
     * getProceso treats an empty list here as no usable process and returns null instead of this
     * object.
     */
    private List<ArchivosDTO> archivos;

    private List<DetalleFirmantesDTO> detalleFirmantes;

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getClaveSeguridad() {
        return claveSeguridad;
    }

    public void setClaveSeguridad(String claveSeguridad) {
        this.claveSeguridad = claveSeguridad;
    }

    public List<ArchivosDTO> getArchivos() {
        return archivos;
    }

    public void setArchivos(List<ArchivosDTO> archivos) {
        this.archivos = archivos;
    }

    public Integer getCantidadFirmantes() {
        return cantidadFirmantes;
    }

    public void setCantidadFirmantes(Integer cantidadFirmantes) {
        this.cantidadFirmantes = cantidadFirmantes;
    }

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

    public String getTipoDispositivo() {
        return tipoDispositivo;
    }

    public void setTipoDispositivo(String tipoDispositivo) {
        this.tipoDispositivo = tipoDispositivo;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public List<DetalleFirmantesDTO> getDetalleFirmantes() {
        return detalleFirmantes;
    }

    public void setDetalleFirmantes(List<DetalleFirmantesDTO> detalleFirmantes) {
        this.detalleFirmantes = detalleFirmantes;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getCatidadFirmasAplicadas() {
        return catidadFirmasAplicadas;
    }

    public void setCatidadFirmasAplicadas(Integer catidadFirmasAplicadas) {
        this.catidadFirmasAplicadas = catidadFirmasAplicadas;
    }

    @Override
    public String toString() {
        return "ProcesoDTO{" + "identificador=" + identificador + ", claveSeguridad=" + claveSeguridad + ", cantidadFirmantes=" + cantidadFirmantes + ", mensaje=" + mensaje + ", mensajeError=" + mensajeError + ", tipoDispositivo=" + tipoDispositivo + ", pin=" + pin + ", path=" + path + ", password=" + password + ", archivos=" + archivos + ", detalleFirmantes=" + detalleFirmantes + '}';
    }


}
