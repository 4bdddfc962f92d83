/*
 * Registers the crypto manager beans according to the wcsp.enabled property. When it is true, a
 * light manager and an SM4 manager are each built from the bound WcspProperties. When it is false
 * or absent, a no-op manager takes their place. The properties come in through
 * EnableConfigurationProperties, reach the constructor via Lombok, and are validated once before
 * any manager is built.
 */
package cn.belrilia.crypto.config;

import cn.belrilia.crypto.core.ICryptoManager;
import cn.belrilia.crypto.core.ILightCryptoManager;
import cn.belrilia.crypto.core.ISm4CryptoManager;
import cn.belrilia.crypto.core.impl.LightCryptoManager;
import cn.belrilia.crypto.core.impl.NoOpCryptoManager;
import cn.belrilia.crypto.core.impl.Sm4CryptoManager;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * WCSP加密自动配置类
 * <p>
 * 根据配置属性自动创建相应的加密管理器Bean
 * </p>
 *
 */
@Slf4j
@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties(WcspProperties.class)
public class WcspAutoConfiguration {

    private final WcspProperties wcspProperties;

    /**
     * 初始化校验
     */
    @PostConstruct
    public void init() {
        // Runs after injection. The @Bean methods are instance methods, so this object, and with
        // it this check, is finished before any manager is created.
        wcspProperties.validate();
    }

    /**
     * 创建轻量级加密管理器Bean
     * <p>
     * 当启用WCSP时创建
     * </p>
     *
     * @param wcspProperties WCSP配置属性
     * @return 轻量级加密管理器Bean
     */
    @Bean
    @ConditionalOnProperty(value = "wcsp.enabled", havingValue = "true")
    public ILightCryptoManager wcspLightEncryptor(WcspProperties wcspProperties) {
        // Logs the URL, tenant ID and app ID only; the secret is left out of the log.
        log.info("初始化WCSP（轻量级）加密管理器::URL[{}]::租户ID[{}]::应用ID[{}]", wcspProperties.getUrl(), wcspProperties.getTenantId(),
            wcspProperties.getAppId());
        return new LightCryptoManager(wcspProperties);
    }

    /**
     * 创建SM4加密管理器Bean
     * <p>
     * 当启用WCSP时创建
     * </p>
     *
     * @param wcspProperties WCSP配置属性
     * @return SM4加密管理器Bean
     */
    @Bean
    @ConditionalOnProperty(value = "wcsp.enabled", havingValue = "true")
    public ISm4CryptoManager wcspSm4Encryptor(WcspProperties wcspProperties) {
        log.info("初始化WCSP（SM4）加密管理器::URL[{}]::租户ID[{}]::应用ID[{}]", wcspProperties.getUrl(), wcspProperties.getTenantId(),
            wcspProperties.getAppId());
        return new Sm4CryptoManager(wcspProperties);
    }

    /**
     * 创建无操作加密管理器Bean
     * <p>
     * 当禁用或未配置WCSP时创建
     * </p>
     *
     * @return 无操作加密管理器Bean
     */
    @Bean
    @ConditionalOnProperty(value = "wcsp.enabled", havingValue = "false", matchIfMissing = true)
    public ICryptoManager noOpWcspEncryptor() {
        // Chosen when the property is false or missing. Any other value of wcsp.enabled matches
        // none of the three beans here.
        return new NoOpCryptoManager();
    }
}
