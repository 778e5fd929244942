/*
 * Keeps the ApplicationContext that Spring passes to this component in a static field, so static
 * code can reach beans. Until Spring has created the component, getApplicationContext returns
 * null.
 */
package live.jialing.platform.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the ApplicationContext for code that is not a bean.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
