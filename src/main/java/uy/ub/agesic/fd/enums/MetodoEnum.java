/*
 * Signing methods with their text form; APLICATIVO is the only one.
 */
package uy.ub.agesic.fd.enums;

public enum MetodoEnum {

    APLICATIVO("APLICATIVO");

    private final String text;

    MetodoEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
