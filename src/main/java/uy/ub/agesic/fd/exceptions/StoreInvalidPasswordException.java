/*
 * Checked exception whose cause holds the underlying key store error.
 */
package uy.ub.agesic.fd.exceptions;

public class StoreInvalidPasswordException extends Exception {

    public StoreInvalidPasswordException(Throwable cause) {
        super(cause);
    }
}
