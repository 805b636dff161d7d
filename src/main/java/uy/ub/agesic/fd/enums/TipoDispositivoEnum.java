package uy.ub.agesic.fd.enums;

/**
 * Device types offered in SeleccionarDispositivo. The text travels in URL segments and in the
 * '#' and ',' separated statistics preference, so it holds none of '#', ',' or '/'.
 */
public enum TipoDispositivoEnum {

    CEDULA_IDENTIDAD("CI"),
    TOKEN_ABITAB("ABITAB"),
    TOKEN_CORREO("CORREO"),
    ARCHIVO_DISCO("ARCHIVO");

    private final String text;

    TipoDispositivoEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
