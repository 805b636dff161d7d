/*
 * Holds one document's name, content and server id, together with where it is to be signed and the
 * record of its signature. tipo is fixed at construction, so a later setNombre does not change it.
 */
package uy.ub.agesic.fd.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.UbicacionFirma;

/**
 * A document to sign or signed. The type ("pdf", "xml") comes from the name's extension;
 * identificadorFile is the server's archivo id, null for local files.
 */
public class SofisFile {

    private String nombre;
    private final String tipo;
    private final byte[] bytes;
    private final String identificadorFile;
    /**
     * Starts as an empty list, so a file with no locations set gives an empty list rather than
     * null, unless a caller sets null.
     */
    private List<UbicacionFirma> ubicacionesFirma = new ArrayList<>();
    /**
     * Null until a signature record is set.
     */
    private FirmaDTO firma;

    public SofisFile(String nombre, byte[] bytes, String identificadorFile) {
        this.nombre = nombre;
        // Lowercased extension, e.g. Contrato.PDF gives pdf and a name without a dot gives an
        // empty string; a null name throws here.
        this.tipo = FilenameUtils.getExtension(nombre).toLowerCase();
        // The array is kept as given, not copied, so later changes made through the caller's
        // reference show in getBytes.
        this.bytes = bytes;
        this.identificadorFile = identificadorFile;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getIdentificadorFile() {
        return identificadorFile;
    }

    public List<UbicacionFirma> getUbicacionesFirma() {
        return ubicacionesFirma;
    }

    public void setUbicacionesFirma(List<UbicacionFirma> ubicacionesFirma) {
        this.ubicacionesFirma = ubicacionesFirma;
    }

    public FirmaDTO getFirma() {
        return firma;
    }

    public void setFirma(FirmaDTO firma) {
        this.firma = firma;
    }
}
