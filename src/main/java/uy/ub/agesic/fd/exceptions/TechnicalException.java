/*
 * Unchecked wrapper that carries another error as its cause, so callers need not declare it.
 */
package uy.ub.agesic.fd.exceptions;

public class TechnicalException extends RuntimeException {

    public TechnicalException(Throwable cause) {
        super(cause);
    }
}
