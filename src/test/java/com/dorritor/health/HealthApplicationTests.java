/*
 * Integration tests that boot the whole application on a random port, call /health, and check the
 * reply, the captured log output and, in one case, the Redis SET counter. The outer test runs with
 * default properties. Each nested class boots its own context with overridden properties that
 * disable a probe, break its SQL or Redis connection, or name the beans to use. The log texts
 * asserted act as markers for which probe ran and how it ended.
 */
package com.dorritor.health;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.boot.test.context.SpringBootTest.WebEnvironment.RANDOM_PORT;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class HealthApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisConnectionFactory redis;

    /**
     * Reads the cmdstat_set line from Redis INFO commandstats and parses the number between
     * "calls=" and the first comma. For example, "calls=12,usec=40" gives 12. The default
     * "calls=0," yields 0 when no SET has run yet.
     */
    private long setCalls() {
        try (RedisConnection connection = redis.getConnection()) {
            String stats = connection.info("commandstats").getProperty("cmdstat_set", "calls=0,");
            return Long.parseLong(stats.substring("calls=".length(), stats.indexOf(',')));
        }
    }

    @Test
    void healthRunsBothProbes(CapturedOutput output) {
        // The count is taken before the request, so the later comparison shows that the request
        // itself issued at least one SET.
        long before = setCalls();
        assertThat(rest.getForObject("/health", String.class)).isEqualTo("up");
        assertThat(output).contains("--->successful", "--->onValidRedis type:Standalone");
        assertThat(setCalls()).isGreaterThan(before);
    }

    /**
     * The bad SQL and the disabled Redis probe still give "up", so a failing query is only logged
     * and does not fail the request.
     */
    @Nested
    @SpringBootTest(webEnvironment = RANDOM_PORT, properties = {
            "spring.datasource.health.sql=SELECT FROM no_such_table",
            "spring.redis.health.enable=false"})
    class FailingSqlAndRedisOff {
        @Test
        void failingSqlIsLoggedAndDisabledProbeSkipped(@Autowired TestRestTemplate rest, CapturedOutput output) {
            assertThat(rest.getForObject("/health", String.class)).isEqualTo("up");
            assertThat(output).contains("no_such_table", "---> not config redisHealth")
                    .doesNotContain("--->successful");
        }
    }

    /**
     * Port 1 makes Redis unreachable; unlike the SQL failure above, this turns the request into a
     * 500.
     */
    @Nested
    @SpringBootTest(webEnvironment = RANDOM_PORT, properties = {
            "spring.datasource.health.enable=no", "spring.redis.port=1"})
    class DataSourceOffAndRedisUnreachable {
        @Test
        void unreachableRedisFailsRequest(@Autowired TestRestTemplate rest, CapturedOutput output) {
            assertThat(rest.getForEntity("/health", String.class).getStatusCode())
                    .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(output).contains("---> not config dsHealth", "RedisConnectionFailureException");
        }
    }

    /**
     * The existing bean name lets the datasource probe succeed, while the unknown factory name
     * makes the bean lookup fail and the request return 500.
     */
    @Nested
    @SpringBootTest(webEnvironment = RANDOM_PORT, properties = {
            "spring.datasource.health.bean=dataSource",
            "spring.redis.health.bean=noSuchFactory"})
    class NamedBeans {
        @Test
        void namedBeanIsUsedAndMissingOneFailsRequest(@Autowired TestRestTemplate rest, CapturedOutput output) {
            assertThat(rest.getForEntity("/health", String.class).getStatusCode())
                    .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(output).contains("--->successful", "NoSuchBeanDefinitionException");
        }
    }
}
