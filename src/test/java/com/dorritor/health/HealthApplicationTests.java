package com.dorritor.health;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HealthApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void healthAnswersUp() {
        assertThat(rest.getForObject("/health", String.class)).isEqualTo("up");
    }
}
