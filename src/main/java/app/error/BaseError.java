package app.error;

/**
 * An unchecked error that carries only its message.
 */
public class BaseError extends RuntimeException {

    public BaseError(String msg) {
        super(msg);
    }
}
