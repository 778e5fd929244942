/*
 * A Druid stat logger that inherits all behaviour from the adapter and adds no overrides.
 */
package live.jialing.platform.config;

import com.alibaba.druid.pool.DruidDataSourceStatLogger;
import com.alibaba.druid.pool.DruidDataSourceStatLoggerAdapter;

public class MyStatLogger extends DruidDataSourceStatLoggerAdapter implements DruidDataSourceStatLogger {

}
