/*
 * Registers the database and Redis probes as Spring beans, each only when its enable property is
 * exactly "true" and a bean of the matching resource type exists. When loaded as
 * auto-configuration, it is ordered after the DataSource and Redis auto-configurations so those
 * bean conditions can see their beans. The probes are created with new, and Spring then injects
 * their annotated fields because they are returned as beans.
 */
package com.dorritor.health.configer;

import com.dorritor.health.component.DataSourceHealthServiceImpl;
import com.dorritor.health.component.RedisSourceHealthServiceImpl;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@AutoConfigureAfter({DataSourceAutoConfiguration.class, RedisAutoConfiguration.class})
public class HealthConfig {

    private static final Logger log = LoggerFactory.getLogger(HealthConfig.class);

    // The names dsHealth and redisHealth are what the REST controller looks up, so renaming either
    // one silently turns that probe off.
    @Bean(name = "dsHealth")
    @ConditionalOnProperty(prefix = "spring.datasource.health",name = {"enable",}, havingValue = "true")
    @ConditionalOnBean(DataSource.class)
    public DataSourceHealthServiceImpl dataHealthFactory(){
        log.info("HealthConfig::dataConnectionFactory");
        return new DataSourceHealthServiceImpl();
    }

    @Bean(name = "redisHealth")
    @ConditionalOnProperty(prefix = "spring.redis.health", name = {"enable",  }, havingValue = "true")
    @ConditionalOnBean(RedisConnectionFactory.class)
    public RedisSourceHealthServiceImpl redisHealthFactory(){
        log.info("HealthConfig::redisConnectionFactory");
        return new RedisSourceHealthServiceImpl();
    }

}
