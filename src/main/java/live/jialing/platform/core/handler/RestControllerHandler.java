/*
 * Gives @RestController classes uniform JSON error responses. The same ResponseResult body shape
 * comes from the servlet /error endpoint, from overridden ResponseEntityExceptionHandler hooks,
 * and from @ExceptionHandler methods that each pair a business status with an HTTP status. Every
 * handler logs the exception and then passes through the base class's handleExceptionInternal. The
 * advice also registers form-binding editors for numbers and dates on the controllers it targets.
 */
package live.jialing.platform.core.handler;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;
import javax.validation.UnexpectedTypeException;

import live.jialing.core.beanvalidator.BeanValidators;
import live.jialing.core.exception.RestException;
import live.jialing.core.exception.UnauthorizedException;
import live.jialing.core.web.ResponseResult;
import live.jialing.core.web.ResponseStatus;
import live.jialing.util.mapper.JsonMapper;
import live.jialing.util.mapper.LocaleDateTimeEditor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.beans.propertyeditors.CustomNumberEditor;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice(annotations = RestController.class)
@RestController
public class RestControllerHandler extends ResponseEntityExceptionHandler implements ErrorController {

    private Logger logger = LoggerFactory.getLogger(RestControllerHandler.class);

    /**
     * The container forwards failed requests here with the original status still on the response.
     * A 404 maps to NotFound, a 400 maps to BadRequest, and anything else becomes Exception with
     * HTTP 500, so a 405, for example, is reported as 500.
     */
    @RequestMapping(value = "/error", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<?> error(HttpServletResponse resp, HttpServletRequest req) {
        logger.error("ErrorController : {} ", resp.getStatus());
        ResponseResult body;
        HttpStatus status;
        switch (resp.getStatus()) {
            case HttpServletResponse.SC_NOT_FOUND:
                body = new ResponseResult(ResponseStatus.NotFound);
                status = HttpStatus.NOT_FOUND;
                break;
            case HttpServletResponse.SC_BAD_REQUEST:
                body = new ResponseResult(ResponseStatus.BadRequest);
                status = HttpStatus.BAD_REQUEST;
                break;
            default:
                body = new ResponseResult(ResponseStatus.Exception);
                status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return new ResponseEntity<>(body, headers, status);
    }

    @Override
    public String getErrorPath() {
        return "/error";
    }

    @Override
    protected ResponseEntity<Object> handleBindException(BindException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // The default message of every field and global error is collected and comma-joined, so
        // two errors with messages a and b give "a,b". The HTTP status is the one the base class
        // supplied.
        List<String> errors = ex.getAllErrors().stream().map(e -> e.getDefaultMessage()).collect(Collectors.toList());
        ResponseResult body = new ResponseResult(ResponseStatus.BadRequest, StringUtils.join(errors, ","));
        return handleExceptionInternal(ex, body, headers, status, request);
    }

    @Override
    protected ResponseEntity<Object> handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        ResponseResult body = new ResponseResult(ResponseStatus.BadRequest, ex.getMessage());
        return handleExceptionInternal(ex, body, headers, status, request);
    }

    @ExceptionHandler(RestException.class)
    @ResponseBody
    public final ResponseEntity<?> handleException(RestException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // A missing status is written back onto the exception itself, so the 500 default stays on
        // that object after this handler runs.
        if (ex.status == null) {
            ex.status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        ResponseResult body = new ResponseResult(ResponseStatus.Exception, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, body, headers, ex.status, request);
    }

    /**
     * 校验异常处理
     */
    @ExceptionHandler({ConstraintViolationException.class})
    @ResponseBody
    public final ResponseEntity<?> handleException(ConstraintViolationException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // The property-to-message map is serialized as JSON text into the message. The body
        // carries NOT_ACCEPTABLE while the HTTP status is 400.
        Map<String, String> errors = BeanValidators.extractPropertyAndMessage(ex.getConstraintViolations());
        String msg = JsonMapper.toSameJson(errors);
        ResponseResult body = new ResponseResult(ResponseStatus.NOT_ACCEPTABLE, msg);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, body, headers, HttpStatus.BAD_REQUEST, request);
    }

    /**
     * 请求参数异常处理
     */
    @ExceptionHandler({UnexpectedTypeException.class, NullPointerException.class, IllegalArgumentException.class})
    @ResponseBody
    private ResponseEntity<?> illegalParamsExceptionHandler(Exception ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        ResponseResult body = new ResponseResult(ResponseStatus.NOT_ACCEPTABLE, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, body, headers, HttpStatus.NOT_ACCEPTABLE, request);
    }

    /**
     * 未授权异常处理
     */
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseBody
    public final ResponseEntity<?> handleException(UnauthorizedException ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        // The business status Unauthorized is paired with HTTP 401.
        ResponseResult body = new ResponseResult(ResponseStatus.Unauthorized, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, body, headers, HttpStatus.UNAUTHORIZED, request);
    }

    /**
     * This catch-all only sees exceptions that no more specific handler in this class or in the
     * base class matches. Passing 500 makes the base class also store the exception as the servlet
     * error-exception request attribute.
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public ResponseEntity<?> exception(Exception ex, WebRequest request) {
        logger.error(ex.getMessage(), ex);
        ResponseResult body = new ResponseResult(ResponseStatus.Exception, ex.getMessage());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return handleExceptionInternal(ex, body, headers, HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    //设置控制器表单数据绑定处理
    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        // With allowEmpty set to true, an empty Double or Date parameter binds to null and does
        // not fail.
        binder.registerCustomEditor(Double.class, new CustomNumberEditor(Double.class, true));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects out-of-range fields such as month 13 and does not roll them over
        // into the next year.
        sdf.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(sdf, true));
        // Each java.time type gets a pattern that matches the date part, the time part, or both
        // parts of the Date format above.
        binder.registerCustomEditor(LocalDateTime.class, new LocaleDateTimeEditor(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", true));
        binder.registerCustomEditor(LocalDate.class, new LocaleDateTimeEditor(LocalDate.class, "yyyy-MM-dd", true));
        binder.registerCustomEditor(LocalTime.class, new LocaleDateTimeEditor(LocalTime.class, "HH:mm:ss", true));
    }
}
