package uy.ub.agesic.fd.enums;

/**
 * Process states sent to the server by ClienteRest.finalizar.
 */
public enum EstadosEnum {

    FN("FN");

    private final String nombre;

    EstadosEnum(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }
}
