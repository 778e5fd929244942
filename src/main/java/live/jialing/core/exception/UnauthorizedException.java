package live.jialing.core.exception;

/**
 * Thrown when the caller is not authorised; RestControllerHandler answers 401.
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
