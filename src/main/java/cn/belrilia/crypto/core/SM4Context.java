/*
 * Bundles a platform with its key-management service, data-processing service and SM4 key so they
 * can be handed out together. A valid flag records whether the bundle may still be used. close
 * releases only the key, not the platform or the services, and leaves the context invalid whether
 * or not that succeeds.
 */
package cn.belrilia.crypto.core;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.baseservice.co.COService;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.westone.wcspsdk.baseservice.km.KMService;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * SM4池化上下文
 * <p>
 * 包含了SM4加密操作所需的所有必要服务
 * </p>
 *
 */
@Slf4j
@Data
public class SM4Context implements AutoCloseable {

    /**
     * 平台实例
     */
    private final CryptoServicePlatform platform;

    /**
     * 密钥管理服务
     */
    private final KMService kmService;

    /**
     * 数据处理服务
     */
    private final COService coService;

    /**
     * SM4密钥
     */
    private final KMSecretKey kmSecretKey;

    /**
     * 对象有效性标志
     * true表示对象有效，false表示对象已失效
     */
    private boolean valid;

    /**
     * 初始化SM4池化上下文，并标记为有效
     *
     * @param platform 平台实例
     * @param kmService 密钥管理服务
     * @param coService 数据处理服务
     * @param kmSecretKey SM4密钥
     */
    public SM4Context(CryptoServicePlatform platform, KMService kmService, COService coService,
        KMSecretKey kmSecretKey) {
        this.platform = platform;
        this.kmService = kmService;
        this.coService = coService;
        this.kmSecretKey = kmSecretKey;
        // Starts valid; invalidate, close or the Lombok-generated setter can clear the flag.
        this.valid = true;
    }

    /**
     * 标记对象为无效
     */
    public void invalidate() {
        // Only flips the flag; the key stays open until close is called.
        this.valid = false;
    }

    /**
     * 关闭SM4上下文，清理资源
     * <p>
     * 释放SM4密钥资源，并标记对象为无效
     * </p>
     */
    @Override
    public void close() {
        try {
            if (kmSecretKey != null) {
                kmSecretKey.close();
            }
        } catch (Throwable t) {
            // Swallowed because close declares no checked exceptions, so try-with-resources
            // callers never see a failure from here.
            log.error("清理SM4上下文时发生异常！", t);
        } finally {
            // 标记对象为无效
            this.valid = false;
        }
    }
}
