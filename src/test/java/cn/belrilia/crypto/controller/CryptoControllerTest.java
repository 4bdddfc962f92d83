/*
 * Runs the application on a random port with WCSP enabled and a temp work dir, and calls the
 * /crypto/open/api endpoints over HTTP. Health must return a fixed text. Encrypt must return
 * Base64 that differs from the input, and decrypt must turn it back. A malformed ciphertext must
 * give a 5xx with DECRYPTION_FAILED in the captured console output, and later calls must still
 * work.
 */
package cn.belrilia.crypto.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.belrilia.crypto.exception.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "wcsp.enabled=true")
class CryptoControllerTest {

    @TempDir
    static Path workDir;

    @DynamicPropertySource
    static void wcspWorkDir(DynamicPropertyRegistry registry) {
        // The supplier is read when the property is resolved, by which point the temp dir exists.
        registry.add("wcsp.work-dir", () -> workDir.toString());
    }

    @Autowired
    private TestRestTemplate restTemplate;

    private ResponseEntity<String> post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        // Plain text with a UTF-8 charset, so the Chinese sample reaches the server as UTF-8
        // bytes.
        headers.setContentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8));
        return restTemplate.postForEntity("/crypto/open/api/" + path, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Encrypt and decrypt are separate HTTP requests, so a pass means the server can decrypt what
     * it encrypted in an earlier request.
     */
    private void assertRoundTrip(String text) {
        String ciphertext = post("encrypt", text).getBody();
        assertThat(ciphertext).isNotEqualTo(text).isBase64();
        assertThat(post("decrypt", ciphertext).getBody()).isEqualTo(text);
    }

    @Test
    void healthAnswers() {
        ResponseEntity<String> response = restTemplate.getForEntity("/crypto/open/api/health", String.class);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat(response.getBody()).isEqualTo("加密服务运行正常");
    }

    @Test
    void encryptThenDecryptGivesTheTextBack() {
        assertRoundTrip("hello world");
        // A non-ASCII sample checks UTF-8 handling end to end.
        assertRoundTrip("你好，国密加密服务");
    }

    @Test
    void malformedCiphertextFailsAndServiceKeepsWorking(CapturedOutput output) {
        // "not base64!" contains characters outside the Base64 alphabet. Only the 5xx status is
        // asserted, not the response body.
        assertThat(post("decrypt", "not base64!").getStatusCode().is5xxServerError()).isTrue();
        // The log must show the exception's simple class name followed by the DECRYPTION_FAILED
        // message.
        assertThat(output).contains("CryptoException: " + ErrorCode.DECRYPTION_FAILED.getMessage());
        // A round trip after the failure shows that the failed request left the service usable.
        assertRoundTrip("still working");
    }
}
