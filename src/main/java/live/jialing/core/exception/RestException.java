package live.jialing.core.exception;

import org.springframework.http.HttpStatus;

/**
 * Thrown by REST controllers; RestControllerHandler answers with its status, or 500 when it has none.
 */
public class RestException extends RuntimeException {

    public HttpStatus status;

    public RestException(String message) {
        super(message);
    }

    public RestException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }
}
