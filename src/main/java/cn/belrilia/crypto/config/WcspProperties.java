/*
 * Holds the settings bound under the wcsp prefix. When enabled is true, validate requires all five
 * connection settings to have text; the first blank one is logged by its key and raises a
 * CONFIGURATION_ERROR CryptoException.
 */
package cn.belrilia.crypto.config;

import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

/**
 * WCSP配置属性
 * <p>
 * 对应配置前缀 wcsp
 * </p>
 *
 */
@Slf4j
@Data
@ConfigurationProperties(prefix = "wcsp")
public class WcspProperties {

    /**
     * 是否启用WCSP加解密
     */
    private boolean enabled;

    /**
     * 密码服务平台地址
     */
    private String url;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用密钥
     */
    private String secret;

    /**
     * SDK工作目录
     */
    private String workDir;

    /**
     * 校验配置
     * <p>
     * 启用WCSP时，地址、租户ID、应用ID、应用密钥和工作目录均不能为空；未启用时不校验
     * </p>
     *
     * @throws CryptoException 配置缺失时抛出 CONFIGURATION_ERROR
     */
    public void validate() {
        // When disabled, nothing is checked, so blank values such as an empty work dir do not stop
        // the start; NoOpCryptoManagerTest depends on this.
        if (!enabled) {
            return;
        }
        // LinkedHashMap keeps insertion order, so if several settings are blank, the first in the
        // order url, tenant-id, app-id, secret, work-dir is the one logged and thrown for. The
        // keys use the kebab-case names a user writes in configuration.
        Map<String, String> required = new LinkedHashMap<>();
        required.put("wcsp.url", url);
        required.put("wcsp.tenant-id", tenantId);
        required.put("wcsp.app-id", appId);
        required.put("wcsp.secret", secret);
        required.put("wcsp.work-dir", workDir);
        for (Map.Entry<String, String> entry : required.entrySet()) {
            // hasText rejects null, empty and whitespace-only values; for example --wcsp.secret=
            // binds an empty string and fails here.
            if (!StringUtils.hasText(entry.getValue())) {
                log.error("WCSP配置缺失::[{}]", entry.getKey());
                throw new CryptoException(ErrorCode.CONFIGURATION_ERROR);
            }
        }
    }
}
