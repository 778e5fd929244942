/*
 * Carries the code, message and data of a REST answer. Code and message come from a
 * ResponseStatus, and a caller may give its own message in place of the default. Data stays null
 * until setData is called.
 */
package live.jialing.core.web;

/**
 * The one JSON envelope of every REST answer: {"code":…,"message":…,"data":…}.
 */
public class ResponseResult {

    private int code;
    private String message;
    private Object data;

    /**
     * Success with no data.
     */
    public ResponseResult() {
        this(ResponseStatus.Success);
    }

    public ResponseResult(ResponseStatus status) {
        // Takes the status's default message, so NotFound gives code 404 with message "Not Found".
        this(status, status.getMessage());
    }

    public ResponseResult(ResponseStatus status, String message) {
        this.code = status.getCode();
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
