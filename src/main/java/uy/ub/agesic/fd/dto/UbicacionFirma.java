package uy.ub.agesic.fd.dto;

/**
 * Where a PDF signature goes. pagina counts from 0; an ancho or alto of 0 makes the signature
 * invisible.
 */
public class UbicacionFirma {

    private final int pagina;
    private final int x;
    private final int y;
    private final int ancho;
    private final int alto;

    public UbicacionFirma(int pagina, int x, int y, int ancho, int alto) {
        this.pagina = pagina;
        this.x = x;
        this.y = y;
        this.ancho = ancho;
        this.alto = alto;
    }

    public int getPagina() {
        return pagina;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAncho() {
        return ancho;
    }

    public int getAlto() {
        return alto;
    }
}
