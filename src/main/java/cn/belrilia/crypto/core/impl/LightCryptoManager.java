/*
 * Encrypts and decrypts strings through the SDK's light data service, turning plaintext into UTF-8
 * bytes and ciphertext into Base64. Each call borrows a platform from the pool the base class
 * provides, builds and initialises a service on it, and keeps that service in a per-thread slot
 * only for the length of the call. A successful call clears the slot and recycles the platform to
 * the pool. A failed call clears the slot, discards the platform instead of recycling it, and
 * rethrows the error as a CryptoException.
 */
package cn.belrilia.crypto.core.impl;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.typicalservice.LightDataService;
import cn.com.westone.wcspsdk.util.ConversionUtils;
import cn.belrilia.crypto.config.WcspProperties;
import cn.belrilia.crypto.core.AbstractCryptoManager;
import cn.belrilia.crypto.core.ILightCryptoManager;
import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 轻量级加解密管理器实现
 *
 * <p>特点：
 * <ul>
 *   <li>使用线程本地存储（ThreadLocal）</li>
 *   <li>加解密完成后立即释放资源</li>
 *   <li>通过配置项 wcsp.enabled=true 启用</li>
 * </ul>
 *
 * <p>使用示例：
 * <pre>
 * &#64;Autowired
 * private ICryptoManager cryptoManager;
 *
 * public void example() {
 *     // 加密
 *     String encrypted = cryptoManager.encrypt("明文数据");
 *
 *     // 解密
 *     String decrypted = cryptoManager.decrypt(encrypted);
 * }
 * </pre>
 */
@Component
@ConditionalOnProperty(value = "wcsp.enabled", havingValue = "true")
@Slf4j
public class LightCryptoManager extends AbstractCryptoManager implements ILightCryptoManager {

    /**
     * 轻量级数据服务的线程本地存储
     */
    private final ThreadLocal<LightDataService> lightDataServiceThreadLocal = new ThreadLocal<>();

    /**
     * 构造函数
     *
     * @param wcspProperties 加解密服务配置
     */
    public LightCryptoManager(WcspProperties wcspProperties) {
        super(wcspProperties);
    }

    @Override
    public String encrypt(String plaintext) throws Exception {
        // Both locals start as null so the catch and finally can tell how far setup got: if
        // creating the service fails, both stay null and nothing is removed, discarded or recycled
        // here.
        LightDataService lightService = null;
        CryptoServicePlatform platform = null;
        try {
            // A CryptoException from creating the service, or an error from the pool, is caught
            // below and rewrapped as ENCRYPTION_FAILED, so callers see that code rather than
            // SDK_INIT_FAILED.
            lightService = getOrCreateLightDataService();
            // The platform is held in its own local so the catch and finally can dispose of it
            // after the slot has been cleared.
            platform = lightService.platform();

            // 将明文转换为字节，执行加密
            byte[] plaintextByte = ConversionUtils.Data.fromUTF8String(plaintext);
            byte[] ciphertextByte = lightService.encrypt(plaintextByte);
            String ciphertext = ConversionUtils.Data.toBase64String(ciphertextByte);

            log.info("加密成功");
            return ciphertext;
        } catch (Exception e) {
            log.error("加密失败，对象已标记为不可复用", e);

            if (lightService != null) {
                // Clearing the slot here makes the finally's get() return null, so the slot is not
                // removed a second time.
                lightDataServiceThreadLocal.remove();
            }
            if (platform != null) {
                // 出错时清理资源，不再归还对象池
                discardPlatform(platform);
                platform = null;
            }
            throw new CryptoException(ErrorCode.ENCRYPTION_FAILED, e);
        } finally {
            // On success the slot is still set and is cleared here, so the next call on this
            // thread builds a fresh service on a newly borrowed platform.
            if (lightService != null && lightDataServiceThreadLocal.get() != null) {
                // 加密完成后立即清理资源但不释放连接
                lightDataServiceThreadLocal.remove();
            }

            // On failure the catch has already discarded the platform and set it to null, so only
            // a successful call recycles it.
            if (platform != null) {
                // 在finally块中确保连接被正确归还
                recyclePlatformToPool(platform);
            }
        }
    }

    @Override
    public String decrypt(String ciphertext) throws Exception {
        LightDataService lightService = null;
        CryptoServicePlatform platform = null;
        try {
            // Works the same way as encrypt with the conversions reversed, Base64 in and UTF-8
            // out, and wraps failures as DECRYPTION_FAILED.
            lightService = getOrCreateLightDataService();
            platform = lightService.platform();

            // 将密文转换为字节，执行解密
            byte[] ciphertextByte = ConversionUtils.Data.fromBase64String(ciphertext);
            byte[] plaintextByte = lightService.decrypt(ciphertextByte);
            String plaintext = ConversionUtils.Data.toUTF8String(plaintextByte);

            log.info("解密成功");
            return plaintext;
        } catch (Exception e) {
            log.error("解密失败，对象已标记为不可复用", e);

            if (lightService != null) {
                lightDataServiceThreadLocal.remove();
            }
            if (platform != null) {
                // 出错时清理资源，不再归还对象池
                discardPlatform(platform);
                platform = null;
            }
            throw new CryptoException(ErrorCode.DECRYPTION_FAILED, e);
        } finally {
            if (lightService != null && lightDataServiceThreadLocal.get() != null) {
                // 解密完成后立即清理资源但不释放连接
                lightDataServiceThreadLocal.remove();
            }

            if (platform != null) {
                // 在finally块中确保连接被正确归还
                recyclePlatformToPool(platform);
            }
        }
    }

    /**
     * 获取或创建LightDataService实例
     * <p>
     * 如果当前线程没有LightDataService实例，则创建一个并存储在ThreadLocal中
     *
     * @return LightDataService实例
     */
    private LightDataService getOrCreateLightDataService() {
        LightDataService lightService = lightDataServiceThreadLocal.get();
        // The slot is normally empty on entry, because encrypt and decrypt clear it on every exit
        // path, so this usually creates a new service.
        if (lightService == null) {
            lightService = createNewLightDataService();
            lightDataServiceThreadLocal.set(lightService);
        }
        return lightService;
    }

    /**
     * 创建新的LightDataService实例
     * <p>
     * 从连接池获取平台实例，并初始化LightDataService
     *
     * @return 新的LightDataService实例
     * @throws CryptoException 如果初始化失败
     */
    private LightDataService createNewLightDataService() {
        // The platform is borrowed outside the try: if the pool itself throws, there is no
        // platform to return and that exception passes through unwrapped.
        CryptoServicePlatform platform = getPlatformFromPool();
        try {
            LightDataService lightDataService = LightDataService.getInstance(platform);
            lightDataService.init();
            return lightDataService;
        } catch (Exception e) {
            log.error("初始化轻量级服务失败", e);
            // 初始化失败，确保连接归还
            recyclePlatformToPool(platform);
            throw new CryptoException(ErrorCode.SDK_INIT_FAILED, e);
        }
    }

    /**
     * 清理当前线程的资源
     * <p>
     * 从ThreadLocal中移除LightDataService并清理关联的平台资源
     */
    private void cleanup() {
        // This path uses cleanupPlatform rather than recycling or discarding the platform, and it
        // clears the slot in finally, so the thread is left without a service even when cleanup
        // throws.
        LightDataService lightService = lightDataServiceThreadLocal.get();
        if (lightService != null) {
            try {
                CryptoServicePlatform platform = lightService.platform();
                cleanupPlatform(platform);
            } catch (Exception e) {
                log.error("清理轻量级服务资源时发生异常", e);
            } finally {
                // 确保ThreadLocal被清理
                lightDataServiceThreadLocal.remove();
            }
        }
    }
}
