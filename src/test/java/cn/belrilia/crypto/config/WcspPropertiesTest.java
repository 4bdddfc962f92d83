/*
 * Starts the whole application without a web server, with WCSP enabled, a blank secret and a valid
 * temp work dir. It expects the start to fail with a CONFIGURATION_ERROR CryptoException at the
 * root of the thrown chain.
 */
package cn.belrilia.crypto.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.belrilia.crypto.CryptoApplication;
import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;

class WcspPropertiesTest {

    @Test
    void missingSettingStopsTheStart(@TempDir Path workDir) {
        SpringApplication application = new SpringApplication(CryptoApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        // Whichever required key is found blank first, the error code is the same. rootCause()
        // looks past the exceptions that Spring wraps the startup failure in.
        assertThatThrownBy(() -> application.run("--wcsp.enabled=true", "--wcsp.secret=", "--wcsp.work-dir=" + workDir))
            .rootCause().isInstanceOfSatisfying(CryptoException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCode.CONFIGURATION_ERROR));
    }
}
