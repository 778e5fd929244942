/*
 * Controller and jobs that PlatformTest drives. Its endpoints send container errors, throw chosen
 * exceptions, bind and validate parameters, return a map or nothing, and read the request body
 * twice. The nested Jobs bean runs one async and one scheduled method and stores their thread
 * names in static fields, so the test thread can check which executor ran them.
 */
package live.jialing.platform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;
import javax.validation.Valid;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import live.jialing.core.exception.RestException;
import live.jialing.core.exception.UnauthorizedException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stands for an application's own controller.
 */
@RestController
public class Demo {

    /**
     * Used only by the "valid" case, to build real constraint violations from a Form.
     */
    @Autowired
    private Validator validator;

    /**
     * Leaves the answer to the container's error handling; the test expects 503 to come back as
     * 500.
     */
    @GetMapping("/status/{code}")
    public void status(@PathVariable int code, HttpServletResponse resp) throws IOException {
        resp.sendError(code);
    }

    @GetMapping("/throw/{kind}")
    public void fail(@PathVariable String kind) {
        // Every case throws, and the default catches any other word, such as "other".
        switch (kind) {
            case "rest":
                throw new RestException(HttpStatus.CONFLICT, "taken");
            case "bare":
                throw new RestException("broken");
            case "auth":
                throw new UnauthorizedException("who");
            case "valid":
                // The name has four characters against a maximum of 3, while code is set, so
                // exactly one violation comes back: name with "too long".
                Form form = new Form();
                form.name = "long";
                form.code = "x";
                throw new ConstraintViolationException(validator.validate(form));
            case "arg":
                throw new IllegalArgumentException("bad");
            default:
                throw new IllegalStateException("oops");
        }
    }

    /**
     * With /valid?name=long, name is bound through setName and code stays null, so both
     * constraints fail.
     */
    @GetMapping("/valid")
    public void valid(@Valid Form form) {
    }

    /**
     * Every parameter is converted by the binder before the method runs. Empty values for d, day,
     * at and time print as "null" in the concatenation. The LocalDateTime prints with a T between
     * date and time.
     */
    @GetMapping("/bind")
    public String bind(@RequestParam Double d, @RequestParam Date date, @RequestParam LocalDate day,
                       @RequestParam LocalDateTime at, @RequestParam LocalTime time) {
        return d + "," + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "," + day + "," + at + "," + time;
    }

    /**
     * The test expects this map to come back as the data of the success envelope.
     */
    @GetMapping("/map")
    public Map<String, Integer> map() {
        return Collections.singletonMap("a", 1);
    }

    /**
     * Produces a 200 with an empty body, which RestVoidFilter fills with the success envelope.
     */
    @GetMapping("/void")
    public void empty() {
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body, HttpServletRequest req) throws IOException {
        return body + "|" + FileCopyUtils.copyToString(req.getReader());
    }

    /**
     * Stands for an application's own jobs.
     */
    @Component
    public static class Jobs {
        /**
         * Volatile because worker threads write these fields while the test thread polls them.
         */
        static volatile String asyncThread;
        static volatile String scheduledThread;

        @Async
        public void fail(String arg) {
            asyncThread = Thread.currentThread().getName();
            throw new IllegalStateException("boom");
        }

        /**
         * Reruns 60 seconds after each run ends; the first run starts soon after startup.
         */
        @Scheduled(fixedDelay = 60000)
        public void tick() {
            scheduledThread = Thread.currentThread().getName();
        }
    }

    /**
     * name is limited to 3 characters and code must not be null.
     */
    public static class Form {
        @Size(max = 3, message = "too long")
        public String name;
        @NotNull(message = "no code")
        public String code;

        /**
         * Only name has a setter, so query binding reaches name and leaves code unset.
         */
        public void setName(String name) {
            this.name = name;
        }
    }
}
