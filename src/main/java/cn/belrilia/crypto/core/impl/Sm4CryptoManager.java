/*
 * Encrypts and decrypts strings with SM4 in CBC mode with PKCS7 padding, under a single key that
 * is found or created by alias on first use. Key setup runs once under double-checked locking on a
 * short-lived platform that is cleaned up afterwards, and only the key id is kept. Each operation
 * then borrows a pooled platform and wraps the KM service, the CO service and the key in an
 * SM4Context held in a per-thread slot. On success the context is released and the platform
 * returned to the pool; on failure the platform is discarded. The output is Base64 of a random
 * 16-byte IV followed by the ciphertext.
 */
package cn.belrilia.crypto.core.impl;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.co.COService;
import cn.com.westone.wcspsdk.baseservice.co.Decryptor;
import cn.com.westone.wcspsdk.baseservice.co.Encryptor;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;
import cn.com.westone.wcspsdk.util.ConversionUtils;
import cn.belrilia.crypto.config.WcspProperties;
import cn.belrilia.crypto.core.AbstractCryptoManager;
import cn.belrilia.crypto.core.ISm4CryptoManager;
import cn.belrilia.crypto.core.SM4Context;
import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * SM4加解密管理器实现
 *
 * <p>特点：
 * <ul>
 *   <li>使用线程本地存储（ThreadLocal）</li>
 *   <li>每次加解密操作都使用新生成的随机IV</li>
 *   <li>将IV与密文组合返回，无需额外传递IV</li>
 *   <li>通过配置项 wcsp.enabled=true 启用</li>
 * </ul>
 *
 * <p>使用示例：
 * <pre>
 * &#64;Autowired
 * private ISm4CryptoManager sm4CryptoManager;
 *
 * public void example() {
 *     // 加密（使用固定密钥，每次操作IV自动生成）
 *     String encrypted = sm4CryptoManager.encrypt("明文数据");
 *
 *     // 解密（自动从密文中提取IV）
 *     String decrypted = sm4CryptoManager.decrypt(encrypted);
 * }
 * </pre>
 *
 * @see ISm4CryptoManager
 * @see AbstractCryptoManager
 */
@Component
@ConditionalOnProperty(value = "wcsp.enabled", havingValue = "true")
@Slf4j
public class Sm4CryptoManager extends AbstractCryptoManager implements ISm4CryptoManager {

    /**
     * 用于存储每个线程的SM4Context
     */
    private final ThreadLocal<SM4Context> sm4ContextThreadLocal = new ThreadLocal<>();

    /**
     * 固定密钥别名，用于标识和获取密钥
     */
    private static final String FIXED_ALIAS = "ZLWQ_SM4_FIXED_KEY";

    /**
     * 固定的密钥ID，在初始化时获取
     */
    private volatile String fixedKeyId;

    /**
     * 标记密钥是否已初始化
     */
    private volatile boolean keyInitialized = false;

    /**
     * 构造函数
     *
     * @param wcspProperties 加解密服务配置
     */
    public Sm4CryptoManager(WcspProperties wcspProperties) {
        super(wcspProperties);
    }

    /**
     * 初始化固定密钥
     * <p>在首次使用前调用，获取或创建固定的密钥ID
     *
     * @throws CryptoException 如果密钥初始化失败
     */
    @Lazy
    private void initializeFixedKey() {
        // This fast path skips the lock. keyInitialized is volatile and is written after
        // fixedKeyId, so a thread that reads true also sees the id.
        if (keyInitialized) {
            return;
        }

        synchronized (this) {
            // The flag is checked again under the lock because another thread may have finished
            // setup while this one waited.
            if (keyInitialized) {
                return;
            }

            CryptoServicePlatform platform = null;
            KMSecretKey kmSecretKey = null;

            try {
                // A dedicated platform is used here rather than a pooled one, and finally always
                // cleans it up, since only the key id outlives this method.
                platform = createNewPlatform();
                KMService kmService = KMService.getInstance(platform);
                kmService.init();

                // 尝试根据别名获取密钥
                KMSecretKey[] existingKeys = kmService.getSecretKeyList(FIXED_ALIAS);

                if (existingKeys != null && existingKeys.length > 0) {
                    // When several keys share the alias, the first one in the returned array is
                    // used.
                    kmSecretKey = existingKeys[0];
                    fixedKeyId = kmSecretKey.keyId();
                    log.info("找到别名为[{}]的SM4密钥::密钥总数[{}]", FIXED_ALIAS, existingKeys.length);
                } else {
                    // 创建固定的SM4密钥
                    kmSecretKey = kmService.createSecretKey(
                        "SM4",
                        "ENC",
                        FIXED_ALIAS,
                        "定义SM4密钥别名供持久使用",
                        new KeyNoUpdateStrategySpec.Builder().build()
                    );
                    fixedKeyId = kmSecretKey.keyId();
                    log.info("创建新的别名为[{}]的SM4密钥", FIXED_ALIAS);
                }

                log.info("初始化SM4密钥成功::keyId[{}]", fixedKeyId);
                keyInitialized = true;
            } catch (Exception e) {
                log.error("初始化SM4密钥失败", e);
                // The flag is left false so the next encrypt or decrypt retries the setup.
                keyInitialized = false;
                throw new CryptoException(ErrorCode.SDK_INIT_FAILED, e);
            } finally {
                if (kmSecretKey != null) {
                    // The key handle is closed once its id has been read, because each SM4Context
                    // fetches its own handle by that id.
                    kmSecretKey.close();
                }
                if (platform != null) {
                    cleanupPlatform(platform);
                }
            }
        }
    }

    @Override
    public String encrypt(String plaintext) throws Exception {
        // 确保密钥已初始化
        if (!keyInitialized) {
            // initializeFixedKey throws on failure, so encryption never goes ahead without a key
            // id.
            initializeFixedKey();
        }

        log.info("--------------------> SM4数据加密 <--------------------");

        SM4Context context = null;
        try {
            context = getOrCreateSM4Context();

            // An invalid context raises CONTEXT_INVALID, which the catch below rewraps as
            // ENCRYPTION_FAILED after discarding the context.
            if (!context.isValid()) {
                throw new CryptoException(ErrorCode.CONTEXT_INVALID);
            }

            // 每次加密都生成新的随机IV
            byte[] iv = context.getCoService().generateRandom(16);

            // 将明文转换为字节，执行加密
            byte[] plaintextByte = ConversionUtils.Data.fromUTF8String(plaintext);
            // With PKCS7 padding over 16-byte blocks, the ciphertext is the plaintext length
            // rounded up to the next multiple of 16, and a full extra block is added when the
            // length is already aligned: 5 bytes give 16, and 16 bytes give 32.
            byte[] ciphertextByte;
            try (Encryptor encryptor = context.getCoService().getEncryptor(
                context.getKmSecretKey(), iv, "CBC", "PKCS7Padding")) {
                ciphertextByte = encryptor.doFinal(plaintextByte);
                log.info("加密成功");
            }

            // 将IV和密文组合
            byte[] ivCiphertextByte = new byte[iv.length + ciphertextByte.length];
            // The layout is the IV in bytes 0–15 with the ciphertext from byte 16 on. For a 5-byte
            // plaintext that is 16 + 16 = 32 bytes, which Base64 encodes as 44 characters.
            System.arraycopy(iv, 0, ivCiphertextByte, 0, iv.length);
            System.arraycopy(ciphertextByte, 0, ivCiphertextByte, iv.length, ciphertextByte.length);

            String ivCiphertext = ConversionUtils.Data.toBase64String(ivCiphertextByte);
            log.info("加密完成（密文包含iv信息）");
            return ivCiphertext;
        } catch (Exception e) {
            log.error("加密失败", e);
            // context is null if creation failed. In that case createNewSM4Context has already
            // discarded its platform and cleanupContext does nothing.
            cleanupContext(context);
            throw new CryptoException(ErrorCode.ENCRYPTION_FAILED, e);
        } finally {
            // cleanupContext invalidates the context, so after a failure this check skips
            // returning it, and the platform is not both discarded and recycled.
            if (context != null && context.isValid()) {
                returnContext(context);
            }
        }
    }

    @Override
    public String decrypt(String ivCiphertext) throws Exception {
        // 确保密钥已初始化
        if (!keyInitialized) {
            initializeFixedKey();
        }

        log.info("--------------------> SM4数据解密 <--------------------");

        SM4Context context = null;
        try {
            context = getOrCreateSM4Context();

            if (!context.isValid()) {
                throw new CryptoException(ErrorCode.CONTEXT_INVALID);
            }

            // 从密文中提取IV和实际密文
            byte[] ivCiphertextByte = ConversionUtils.Data.fromBase64String(ivCiphertext);
            byte[] iv = new byte[16]; // SM4的IV长度为16字节
            // Decoded input shorter than 16 bytes makes this length negative, so creating the
            // array throws and the call fails as DECRYPTION_FAILED.
            byte[] ciphertextByte = new byte[ivCiphertextByte.length - iv.length];

            System.arraycopy(ivCiphertextByte, 0, iv, 0, iv.length);
            // The split only works because encrypt always puts exactly 16 IV bytes in front of the
            // ciphertext.
            System.arraycopy(ivCiphertextByte, iv.length, ciphertextByte, 0, ciphertextByte.length);

            // 执行解密
            byte[] plaintextByte;
            try (Decryptor decryptor = context.getCoService().getDecryptor(
                context.getKmSecretKey(), iv, "CBC", "PKCS7Padding")) {
                plaintextByte = decryptor.doFinal(ciphertextByte);
                log.info("解密成功");
            }

            // 将字节转换回字符串
            String plaintext = ConversionUtils.Data.toUTF8String(plaintextByte);
            log.info("解密完成::明文部分数据已成功解密");
            return plaintext;
        } catch (Exception e) {
            log.error("解密失败", e);
            cleanupContext(context);
            throw new CryptoException(ErrorCode.DECRYPTION_FAILED, e);
        } finally {
            if (context != null && context.isValid()) {
                returnContext(context);
            }
        }
    }

    /**
     * 获取或创建SM4Context
     *
     * @return SM4Context实例
     * @throws CryptoException 如果创建过程中发生错误
     */
    private SM4Context getOrCreateSM4Context() {
        SM4Context context = sm4ContextThreadLocal.get();
        // encrypt and decrypt remove the context from the slot on every exit, so a new context on
        // a freshly borrowed platform is normally built for each call.
        if (context == null) {
            context = createNewSM4Context();
            sm4ContextThreadLocal.set(context);
        }
        return context;
    }

    /**
     * 创建新的SM4Context
     * <p>
     * 从连接池获取平台实例，初始化KM和CO服务，并获取指定密钥
     *
     * @return 带有必要服务和密钥的SM4Context实例
     * @throws CryptoException 如果初始化过程中发生错误
     */
    private SM4Context createNewSM4Context() {
        CryptoServicePlatform platform = null;
        KMSecretKey kmSecretKey = null;
        try {
            platform = getPlatformFromPool();

            KMService kmService = KMService.getInstance(platform);
            kmService.init();
            // fixedKeyId must already be set by initializeFixedKey, which encrypt and decrypt run
            // before reaching this point.
            kmSecretKey = kmService.getSecretKey(fixedKeyId);

            if (kmSecretKey == null) {
                // This KEY_NOT_FOUND is caught just below and rewrapped as SDK_INIT_FAILED.
                throw new CryptoException(ErrorCode.KEY_NOT_FOUND);
            }

            COService coService = COService.getInstance("CO-REMOTE", platform);
            coService.init();

            return new SM4Context(platform, kmService, coService, kmSecretKey);
        } catch (Exception e) {
            log.error("初始化SM4Context失败", e);
            // 确保密钥被关闭
            if (kmSecretKey != null) {
                kmSecretKey.close();
            }
            if (platform != null) {
                // A platform whose setup failed is discarded rather than returned to the pool.
                discardPlatform(platform);
            }
            throw new CryptoException(ErrorCode.SDK_INIT_FAILED, e);
        }
    }

    /**
     * 归还SM4Context
     * <p>
     * 关闭上下文，从ThreadLocal中移除，并归还平台到连接池
     *
     * @param context 要归还的SM4Context
     */
    private void returnContext(SM4Context context) {
        if (context != null && context.isValid()) {
            // The context is closed and the slot cleared on every successful call, so a context is
            // never reused across calls on the same thread.
            context.close();
            sm4ContextThreadLocal.remove();
            // 归还平台到连接池
            if (context.getPlatform() != null) {
                recyclePlatformToPool(context.getPlatform());
            }
        }
    }

    /**
     * 清理SM4Context资源
     * <p>
     * 使上下文无效，关闭上下文，从ThreadLocal中移除，并丢弃关联的平台
     *
     * @param context 要清理的SM4Context
     */
    private void cleanupContext(SM4Context context) {
        if (context != null) {
            // The context is invalidated first so the caller's finally, which checks isValid, does
            // not also return it to the pool.
            context.invalidate();
            context.close();
            sm4ContextThreadLocal.remove();
            if (context.getPlatform() != null) {
                discardPlatform(context.getPlatform());
            }
        }
    }
}
