/*
 * Tests the SM4 manager bean directly, in a context with no web server and WCSP enabled over a
 * temp work dir. Two encryptions of one text must differ yet both decrypt back. A second manager
 * built from the same properties must decrypt the bean's output. A too-short ciphertext must fail
 * with DECRYPTION_FAILED without breaking later calls.
 */
package cn.belrilia.crypto.core.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.belrilia.crypto.config.WcspProperties;
import cn.belrilia.crypto.core.ISm4CryptoManager;
import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = "wcsp.enabled=true")
class Sm4CryptoManagerTest {

    @TempDir
    static Path workDir;

    @DynamicPropertySource
    static void wcspWorkDir(DynamicPropertyRegistry registry) {
        registry.add("wcsp.work-dir", () -> workDir.toString());
    }

    @Autowired
    private ISm4CryptoManager sm4CryptoManager;

    @Autowired
    private WcspProperties wcspProperties;

    @Test
    void newIvEveryCallAndKeyFoundAgainByAlias() throws Exception {
        String first = sm4CryptoManager.encrypt("国密SM4");
        String second = sm4CryptoManager.encrypt("国密SM4");
        // Equal plaintexts must give different ciphertexts, so the output cannot be a fixed
        // function of the text.
        assertThat(first).isNotEqualTo(second);
        assertThat(sm4CryptoManager.decrypt(first)).isEqualTo("国密SM4");
        assertThat(sm4CryptoManager.decrypt(second)).isEqualTo("国密SM4");
        // A separately constructed manager with the same WcspProperties must decrypt the bean's
        // output, so it has to find the existing key again rather than make a new one.
        assertThat(new Sm4CryptoManager(wcspProperties).decrypt(first)).isEqualTo("国密SM4");
    }

    @Test
    void ciphertextShorterThanItsIvFailsAndManagerKeepsWorking() throws Exception {
        // "AAAA" decodes as Base64 to three bytes, which is shorter than the IV, and this must
        // surface as a CryptoException with DECRYPTION_FAILED.
        assertThatThrownBy(() -> sm4CryptoManager.decrypt("AAAA")).isInstanceOfSatisfying(CryptoException.class,
            e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCode.DECRYPTION_FAILED));
        // A normal round trip afterwards shows that the failure left the manager usable.
        assertThat(sm4CryptoManager.decrypt(sm4CryptoManager.encrypt("ok"))).isEqualTo("ok");
    }
}
