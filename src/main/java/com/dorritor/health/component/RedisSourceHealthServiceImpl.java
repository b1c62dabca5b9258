/*
 * Probes Redis on demand by writing a short-lived key through a fresh RedisTemplate built on a
 * RedisConnectionFactory bean. The factory is found by the configured bean name, or by type when
 * the name is empty or "none", and its deployment kind is detected and logged before the write.
 * Errors from the lookup or the write are not caught and reach the caller.
 */
package com.dorritor.health.component;

import com.dorritor.health.utils.RandomGUID;

import java.io.IOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.StringUtils;

public class RedisSourceHealthServiceImpl implements SourceHealthService<RedisConnectionFactory> {

    private static final Logger log = LoggerFactory.getLogger(RedisSourceHealthServiceImpl.class);

    @Autowired
    private BeanFactory beanFactory;

    @Value("${spring.redis.health.bean:none}")
    private String healthBean;

    /**
     * If the factory hands out a cluster connection the answer is "Cluster". If it rejects that
     * with InvalidDataAccessApiUsageException, a sentinel connection is tried, and a
     * resource-usage or IO failure there yields "Standalone". Other exceptions propagate, and the
     * result is only logged.
     */
    private String getRedisType(RedisConnectionFactory factory) {
        String response = "Cluster";
        try (RedisClusterConnection cluster = factory.getClusterConnection()) {
            response = "Cluster";
        } catch (InvalidDataAccessApiUsageException idaae) {
            try (RedisSentinelConnection sentinel = factory.getSentinelConnection()) {
                response = "Sentinel";
            } catch (InvalidDataAccessResourceUsageException | IOException e) {
                response = "Standalone";
            }
        }
        return response;
    }

    @Override
    public void onValid() {
        RedisConnectionFactory factory=null;
        if(!StringUtils.isEmpty(this.healthBean) && !this.healthBean.equalsIgnoreCase("none")){
            factory = (RedisConnectionFactory)this.beanFactory.getBean(this.healthBean);
        }else{
            factory = this.beanFactory.getBean(RedisConnectionFactory.class);
        }
        log.warn("--->onValidRedis is null {} classname:{}", (factory == null), factory.getClass().getName());
        log.warn("--->onValidRedis type:{}", this.getRedisType(factory));

        // Keys and hash keys are stored as plain strings and values as JSON. afterPropertiesSet
        // must run after the factory is set, because this template is built here rather than by
        // Spring.
        RedisTemplate<String, Object> template = new RedisTemplate<String, Object>();
        //设置key的序列化类
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        //设置value序列化类
        template.setValueSerializer( new Jackson2JsonRedisSerializer( Object. class ));
        template.setHashValueSerializer( new Jackson2JsonRedisSerializer( Object. class ));

        //设置连接方式
        template.setConnectionFactory(factory);
        //初始化
        template.afterPropertiesSet();

        ValueOperations<String, Object> vop = template.opsForValue();
        // The random suffix gives each call its own key, so repeated probes do not collide.
        String dataKey = String.format("com.dorritor.health:%1$s", new RandomGUID().toString());
        log.warn("--->onValidRedis Set({},{})", dataKey,dataKey );
        // A 1 ms expiry lets the key vanish almost at once. If setIfAbsent reports that the key
        // already existed, it is overwritten with a one-minute expiry.
        boolean successful = vop.setIfAbsent(dataKey, dataKey, Duration.ofMillis(1));
        if(!successful) vop.set(dataKey, dataKey, Duration.ofMinutes(1));
    }
}
