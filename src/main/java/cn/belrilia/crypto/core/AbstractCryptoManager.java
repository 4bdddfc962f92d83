/*
 * Keeps up to ten authorized CryptoServicePlatform instances for reuse: a fair semaphore with ten
 * permits caps how many are checked out at once, and a queue holds the idle ones.
 * getPlatformFromPool takes a permit and hands out an idle instance or a freshly initialized and
 * authorized one. Each caller must then return it exactly once, through recyclePlatformToPool if
 * it still works or discardPlatform if it failed. Both of those release the permit; without that,
 * permits would run out and later callers would block forever.
 */
package cn.belrilia.crypto.core;

import cn.com.westone.wcspsdk.AuthSecretParameterSpec;
import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.InvalidParameterException;
import cn.com.westone.wcspsdk.WCSPException;
import cn.belrilia.crypto.config.WcspProperties;
import cn.belrilia.crypto.exception.CryptoException;
import cn.belrilia.crypto.exception.ErrorCode;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 抽象加密管理器
 * <p>
 * 提供平台实例管理的基础功能，包括对象池管理、平台实例的创建、清理等。
 * </p>
 *
 */
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractCryptoManager {

    /**
     * WCSP配置属性
     */
    protected final WcspProperties wcspProperties;

    /**
     * 最大对象池容量
     */
    private static final int MAX_POOL_SIZE = 10;

    /**
     * 信号量，用于控制并发访问
     */
    private final Semaphore platformSemaphore = new Semaphore(MAX_POOL_SIZE, true);

    /**
     * 对象池队列
     */
    private final LinkedBlockingQueue<CryptoServicePlatform> platformPool =
        new LinkedBlockingQueue<>(MAX_POOL_SIZE);

    /**
     * 获取平台实例
     * <p>
     * 从对象池中获取一个可用的平台实例，如果没有则创建新的
     * </p>
     *
     * @return 平台实例
     */
    protected CryptoServicePlatform getPlatformFromPool() {
        boolean acquired = false;
        try {
            // 获取信号量（无可用许可时阻塞等待）
            platformSemaphore.acquire();
            acquired = true;
            // 尝试从队列中获取对象（非阻塞）
            CryptoServicePlatform platform = platformPool.poll();
            // New instances are made only when the queue is empty. With at most ten permits out,
            // there are never more than ten instances, so the queue never exceeds its capacity of
            // ten.
            if (platform == null) {
                // 池中没有可用对象，创建新的
                platform = createNewPlatform();
                log.debug("创建新的平台实例");
            }
            // The permit stays held until the caller recycles or discards this instance.
            return platform;
        } catch (Exception e) {
            log.error("创建平台实例失败", e);
            // Releases only a permit that was actually taken. If acquire was interrupted,
            // releasing anyway would push the count above ten, letting eleven callers in at once.
            if (acquired) {
                // 释放信号量
                platformSemaphore.release();
            }
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that the InterruptedException cleared, before
                // wrapping it.
                Thread.currentThread().interrupt();
            }
            throw new CryptoException(ErrorCode.PLATFORM_ACQUIRE_FAILED, e);
        }
    }

    /**
     * 创建新的平台实例
     * <p>
     * 初始化并授权新的平台实例
     * </p>
     *
     * @return 新的平台实例
     * @throws WCSPException            WCSP异常
     * @throws InvalidParameterException 参数异常
     */
    protected CryptoServicePlatform createNewPlatform() throws WCSPException, InvalidParameterException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("url", wcspProperties.getUrl());
        params.put("workdir", wcspProperties.getWorkDir());
        // Init receives the tenant and app IDs plus the url/workdir map and runs before authorize
        // receives the secret. Failures of either propagate to getPlatformFromPool, which wraps
        // them.
        CryptoServicePlatform platform = CryptoServicePlatform.getInstance();
        platform.init(wcspProperties.getTenantId(), wcspProperties.getAppId(), params);
        platform.authorize(
            new AuthSecretParameterSpec.Builder().setSecret(wcspProperties.getSecret()).build());
        return platform;
    }

    /**
     * 归还平台实例到对象池
     *
     * @param platform 平台实例
     */
    protected void recyclePlatformToPool(CryptoServicePlatform platform) {
        if (platform != null) {
            try {
                // 放入队列（非阻塞）
                platformPool.offer(platform);
                // 释放信号量
                platformSemaphore.release();
            } catch (Exception e) {
                log.error("归还平台实例到对象池失败", e);
                // 如果归还失败，清理对象
                cleanupPlatform(platform);
            }
        }
    }

    /**
     * 丢弃出错的平台实例
     * <p>
     * 清理平台实例，不再放回对象池，只释放信号量
     * </p>
     *
     * @param platform 平台实例
     */
    protected void discardPlatform(CryptoServicePlatform platform) {
        if (platform != null) {
            // A failed instance is finalized rather than queued, so a later borrower that finds
            // the queue empty gets a new one.
            cleanupPlatform(platform);
            // 释放信号量
            platformSemaphore.release();
        }
    }

    /**
     * 清理平台实例
     * <p>
     * 执行平台实例的清理操作，包括资源释放等
     * </p>
     *
     * @param platform 平台实例
     */
    protected void cleanupPlatform(CryptoServicePlatform platform) {
        if (platform != null) {
            // Any Throwable from finalize is logged and swallowed, so recycling or discarding
            // never fails because of cleanup.
            try {
                log.debug("清理平台实例");
                platform.finalize();
            } catch (Throwable t) {
                log.error("调用平台实例finalize时发生异常", t);
            }
        }
    }
}
