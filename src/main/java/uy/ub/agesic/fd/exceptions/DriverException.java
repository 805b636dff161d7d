package uy.ub.agesic.fd.exceptions;

/**
 * No PKCS#11 driver is installed for any device.
 */
public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }
}
