package uy.ub.agesic.fd.exceptions;

/**
 * Jackson builds it from a 422 body such as {"message": "..."} through the String constructor.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
