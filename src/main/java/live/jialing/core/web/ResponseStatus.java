package live.jialing.core.web;

/**
 * Outcomes of a REST answer: each carries the HTTP code its name says and a default message.
 */
public enum ResponseStatus {

    Success(200, "OK"),
    BadRequest(400, "Bad Request"),
    Unauthorized(401, "Unauthorized"),
    NotFound(404, "Not Found"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    Exception(500, "Internal Server Error");

    private final int code;
    private final String message;

    ResponseStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
