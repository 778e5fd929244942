/*
 * Sets up the Spring web context: it registers two servlet filters, replaces the JSON converter
 * with one that wraps response bodies, and builds two thread pools. The general pool backs @Async
 * methods through getAsyncExecutor, and CustomAsyncExceptionHandler receives exceptions from void
 * async methods. configureTasks hands the five-thread scheduled pool to the task registrar, so
 * @Scheduled work never competes with async work for threads. The container shuts both pools down
 * when the context closes.
 */
package live.jialing.platform.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import com.fasterxml.jackson.databind.ObjectMapper;

import live.jialing.core.exception.CustomAsyncExceptionHandler;
import live.jialing.platform.core.converter.MappingJackson2HttpMessageConverterEx;
import live.jialing.platform.core.filter.HttpServletRequestReplacedFilter;
import live.jialing.platform.core.filter.RestVoidFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ScheduledExecutorFactoryBean;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableAsync
@EnableScheduling
public class ContextConfiguration implements AsyncConfigurer, SchedulingConfigurer {
    private static Logger logger = LoggerFactory.getLogger(ContextConfiguration.class);

    /**
     * No URL patterns are added here, so Spring Boot's default of mapping the filter to every
     * request applies.
     */
    @Bean
    public FilterRegistrationBean requestReplacedFilterBean() {
        HttpServletRequestReplacedFilter filter = new HttpServletRequestReplacedFilter();
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(filter);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean restVoidFilterBean() {
        RestVoidFilter filter = new RestVoidFilter();
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(filter);
        registrationBean.addUrlPatterns("/*");
        // The filter gets its exclusions as one comma-separated init parameter. After Java
        // unescaping, each entry keeps a literal backslash before its asterisk (for example
        // \*.js), and the list covers static files plus the /druid/ path.
        registrationBean.addInitParameter("exclusions", "\\*.js,\\*.gif,\\*.jpg,\\*.png,\\*.css,\\*.ico,\\*.html,/druid/\\*");
        return registrationBean;
    }

    // Spring Boot uses it in place of its own MappingJackson2HttpMessageConverter
    @Bean
    public MappingJackson2HttpMessageConverterEx mappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
        return new MappingJackson2HttpMessageConverterEx(objectMapper);
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService getScheduledExecutorService() {
        // 任务计划调度线程池
        ScheduledExecutorFactoryBean executorFactory = new ScheduledExecutorFactoryBean();
        executorFactory.setPoolSize(5);
        // The factory is built by hand and not managed by the container, so its initialization is
        // triggered here before getObject is called.
        executorFactory.afterPropertiesSet();
        return executorFactory.getObject();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService getExecutorService() {
        ThreadPoolExecutorFactoryBean executorFactory = new ThreadPoolExecutorFactoryBean();
        executorFactory.setCorePoolSize(5);
        executorFactory.setMaxPoolSize(50);
        executorFactory.setQueueCapacity(200);
        executorFactory.setAllowCoreThreadTimeOut(true);
        executorFactory.setKeepAliveSeconds(5);
        executorFactory.setThreadNamePrefix("JiaLing-Executor-");
        executorFactory.setDaemon(true);
        // With core 5, queue 200 and max 50, tasks 1-5 start threads, tasks 6-205 wait in the
        // queue and tasks 206-250 start extra threads. Once 250 tasks are in flight, the oldest
        // queued task is silently dropped to make room. Idle threads, core ones included, end
        // after 5 seconds.
        executorFactory.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        executorFactory.afterPropertiesSet();
        return executorFactory.getObject();
    }

    // 默认异步线程池
    @Override
    public Executor getAsyncExecutor() {
        // In a @Configuration class this call is routed through the bean proxy, so async methods
        // run on the single pool that the container manages and shuts down.
        return getExecutorService();
    }

    // 异常处理
    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new CustomAsyncExceptionHandler();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        logger.info("定时任务注册 : Cron:{} - Delay:{} - Rate:{} - Trigger:{}",
                taskRegistrar.getCronTaskList().size(), taskRegistrar.getFixedDelayTaskList().size(),
                taskRegistrar.getFixedRateTaskList().size(), taskRegistrar.getTriggerTaskList().size());
        // Given a ScheduledExecutorService, the registrar wraps it as its scheduler, so every
        // cron, delay, rate and trigger task runs on those five threads.
        taskRegistrar.setScheduler(getScheduledExecutorService());
    }
}
