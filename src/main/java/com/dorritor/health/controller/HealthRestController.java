/*
 * Serves GET /health by running each registered probe, found by bean name, and then answering
 * "up". A missing probe bean is only logged, so with neither probe enabled the endpoint still
 * answers "up". An exception a probe lets through ends the request before "up" is returned; the
 * database probe swallows SQL errors, so only its other failures surface.
 */
package com.dorritor.health.controller;

import com.dorritor.health.component.SourceHealthService;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController("healthDataRestController")
public class HealthRestController {
    private static final Logger log = LoggerFactory.getLogger(HealthRestController.class);

    @Autowired
    private BeanFactory beanFactory;

    @RequestMapping(path = "/health", method = RequestMethod.GET)
    public String heartbeat() {
        log.info("DataRestController::heartbeat {}", "/health");
        if (beanFactory.containsBean("dsHealth")) {
            log.warn("---> configed dsHealth");
            // The generic cast is unchecked at runtime, and only the bean's onValid is used.
            SourceHealthService<DataSource> service = ((SourceHealthService<DataSource>) beanFactory.getBean("dsHealth"));
            service.onValid();
        } else {
            log.warn("---> not config dsHealth");
        }
        // This check is independent of the database probe, so either probe, both or neither may
        // run.
        if (beanFactory.containsBean("redisHealth")) {
            log.warn("---> configed redisHealth");
            SourceHealthService<RedisConnectionFactory> service = ((SourceHealthService<RedisConnectionFactory>) beanFactory.getBean("redisHealth"));
            service.onValid();
        } else {
            log.warn("---> not config redisHealth");
        }
        return "up";
    }
}
