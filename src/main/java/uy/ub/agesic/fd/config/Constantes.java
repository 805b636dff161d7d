/*
 * Shared string constants: token model names, used for driver lookup and labels in the signing
 * dialog, plus the address of the terms-of-use page.
 */
package uy.ub.agesic.fd.config;

public class Constantes {

    /**
     * The private constructor blocks instances, so only the static constants are used.
     */
    private Constantes(){}

    /**
     * FirmarController passes these model names to PKCS11Util.loadETokenLib and shows them in its
     * model dialog.
     */
    public static final String MODELO_ALADDIN = "Aladdin";
    public static final String MODELO_SAFENET = "SafeNet";

    public static final String MODELO_EPASS2003 = "ePass2003";
    public static final String MODELO_EPASS3003AUTO = "ePass3003Auto";
    public static final String MODELO_GEMALTO = "Gemalto";

    public static final String MODELO_ACS_CRYTO_MATE = "ACSCryptoMate";

    public static final String MODELO_OTRO = "Otro";

    public static final String URL_TERMINOS_Y_CONDICIONES = "https://www.gub.uy/agencia-gobierno-electronico-sociedad-informacion-conocimiento/comunicacion/publicaciones/condiciones-uso-firmagubuy";
}
