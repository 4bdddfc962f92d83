/*
 * With WCSP disabled, both encrypt and decrypt endpoints must return the posted text unchanged.
 */
package cn.belrilia.crypto.core.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Disabled, the settings are not checked: the blank work dir does not stop the start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"wcsp.enabled=false", "wcsp.work-dir="})
class NoOpCryptoManagerTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void disabledPassesTextThrough() {
        // The same plain text is also sent to decrypt, which shows that decrypt does not require
        // Base64 input when disabled.
        assertThat(restTemplate.postForObject("/crypto/open/api/encrypt", "plain text", String.class))
            .isEqualTo("plain text");
        assertThat(restTemplate.postForObject("/crypto/open/api/decrypt", "plain text", String.class))
            .isEqualTo("plain text");
    }
}
