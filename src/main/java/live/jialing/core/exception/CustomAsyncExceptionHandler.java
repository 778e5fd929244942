package live.jialing.core.exception;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

/**
 * Logs what a void @Async method threw, with the method's name and arguments.
 */
public class CustomAsyncExceptionHandler implements AsyncUncaughtExceptionHandler {
    private static Logger logger = LoggerFactory.getLogger(CustomAsyncExceptionHandler.class);

    @Override
    public void handleUncaughtException(Throwable ex, Method method, Object... params) {
        logger.error("异步任务异常 : {} - {}", method.getName(), Arrays.toString(params), ex);
    }
}
