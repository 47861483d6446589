/*
 * Subclass of BaseError that only passes a message to its constructor.
 */
package app.error;

public class NamedError extends BaseError {

    public NamedError(String msg) {
        super(msg);
    }
}
