package uy.ub.agesic.fd.business.validation;

import uy.ub.agesic.fd.holder.ProcesoHolder;

public class UtilsValidation {

    private UtilsValidation() {
    }

    /**
     * True when the program was started for the external system (--sistema=EXTERNOS).
     */
    public static boolean isSistemasExternos() {
        return "EXTERNOS".equalsIgnoreCase(ProcesoHolder.getInstance().getParemeterSistema());
    }
}
