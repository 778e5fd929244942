/*
 * Starts the whole application on a random port and calls it over HTTP through TestRestTemplate.
 * Most tests compare status codes and the exact envelope text. check makes a GET, asserts the
 * status and, when one is given, the body; envelope builds the expected text of an envelope whose
 * data is null. Other tests watch captured console output, a bean registered at runtime, and the
 * thread names that Demo.Jobs stores in static fields.
 */
package live.jialing.platform;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import live.jialing.core.context.LoginAccountContent;
import live.jialing.platform.context.LoginAccountContentUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
public class PlatformTest {

    /**
     * Captures console output during each test, so the async test can search for the logged line.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Demo.Jobs jobs;

    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * A null expected body skips the body assertion. The body is returned so callers can parse it
     * further.
     */
    private String check(String url, int status, String body) {
        ResponseEntity<String> answer = rest.getForEntity(url, String.class);
        assertEquals(status, answer.getStatusCodeValue());
        if (body != null) {
            assertEquals(body, answer.getBody());
        }
        return answer.getBody();
    }

    /**
     * The message is inserted as raw JSON, so callers pass it already quoted: envelope(404, "\"Not
     * Found\"") gives {"code":404,"message":"Not Found","data":null}.
     */
    private static String envelope(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + message + ",\"data\":null}";
    }

    @Test
    public void errorEndpoint() {
        check("/nope", 404, envelope(404, "\"Not Found\""));
        check("/status/400", 400, envelope(400, "\"Bad Request\""));
        // A 503 sent through sendError is expected back as 500 with the Internal Server Error
        // text.
        check("/status/503", 500, envelope(500, "\"Internal Server Error\""));
    }

    @Test
    public void exceptionHandlers() {
        // The HTTP status and the envelope code are asserted separately and need not be equal: a
        // RestException with CONFLICT is expected as status 409 with code 500.
        check("/throw/rest", 409, envelope(500, "\"taken\""));
        check("/throw/bare", 500, envelope(500, "\"broken\""));
        check("/throw/auth", 401, envelope(401, "\"who\""));
        // The message is the violation map written as JSON and then quoted again as a string,
        // hence the escaped quotes.
        check("/throw/valid", 400, envelope(406, "\"{\\\"name\\\":\\\"too long\\\"}\""));
        check("/throw/arg", 406, envelope(406, "\"bad\""));
        check("/throw/other", 500, envelope(500, "\"oops\""));
    }

    @Test
    public void bindErrorsJoined() throws IOException {
        Map<?, ?> body = new ObjectMapper().readValue(check("/valid?name=long", 400, null), Map.class);
        assertEquals(400, body.get("code"));
        // The comma-joined messages are compared as sets, so the test does not depend on their
        // order.
        assertEquals(new HashSet<>(Arrays.asList("too long", "no code")), new HashSet<>(Arrays.asList(((String) body.get("message")).split(","))));
    }

    @Test
    public void editorsBind() {
        String ok = "/bind?d=1.5&date=2023-02-28 10:00:05&day=2023-02-28&at=2023-02-28 10:00:05&time=10:00:05";
        check(ok, 200, "1.5,2023-02-28 10:00:05,2023-02-28,2023-02-28T10:00:05,10:00:05");
        // Empty values for d, day, at and time are expected to bind to null. The date parameter
        // stays filled because it is still sent with a value.
        check("/bind?d=&date=2023-02-28 10:00:05&day=&at=&time=", 200, "null,2023-02-28 10:00:05,null,null,null");
        // replaceFirst hits the first "02-28 10", which sits in the date parameter, and turns it
        // into an impossible day in February. A 400 with a conversion failure message is expected.
        String mismatch = check(ok.replaceFirst("02-28 10", "02-30 10"), 400, null);
        assertTrue(mismatch.startsWith("{\"code\":400,\"message\":\"Failed to convert"));
        // Text that does not fit the LocalDate pattern is expected to give 400.
        check(ok.replace("day=2023-02-28", "day=x"), 400, null);
    }

    @Test
    public void answersGoInTheEnvelope() {
        check("/map", 200, "{\"code\":200,\"message\":\"OK\",\"data\":{\"a\":1}}");
        check("/void", 200, envelope(200, "\"OK\""));
        // A .js path expects an empty 200 body, so the void envelope must not be written there.
        assertNull(check("/void.js", 200, null));
    }

    @Test
    public void requestBodyReadsTwice() {
        assertEquals("hello|hello", rest.postForObject("/echo", "hello", String.class));
    }

    @Test
    public void loginAccount() {
        assertNull(LoginAccountContentUtil.currentLoginAccount());
        // Registers the bean at runtime. Before this, the lookup above is expected to return null.
        context.getBeanFactory().registerSingleton("loginAccountContent", (LoginAccountContent) () -> "alice");
        assertEquals("alice", LoginAccountContentUtil.currentLoginAccount());
    }

    @Test
    public void asyncRunsOnPoolAndReportsItsException() throws InterruptedException {
        jobs.fail("x");
        // The job and its log line run on another thread, so the test polls every 100 ms, at most
        // 50 times (about 5 seconds). "fail - [x]" is the method name followed by Arrays.toString
        // of its single argument.
        for (int i = 0; i < 50 && !output.toString().contains("fail - [x]"); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.toString().contains("fail - [x]"));
        // The thread name prefix shows the job ran on that pool and not on the calling thread.
        assertTrue(Demo.Jobs.asyncThread.startsWith("JiaLing-Executor-"));
    }

    @Test
    public void scheduledRunsOnSchedulerBean() throws InterruptedException {
        // Polls the same way for the first scheduled run, which starts soon after startup and does
        // not wait for the 60-second delay.
        for (int i = 0; i < 50 && Demo.Jobs.scheduledThread == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(Demo.Jobs.scheduledThread.startsWith("ScheduledExecutorFactoryBean-"));
    }
}
