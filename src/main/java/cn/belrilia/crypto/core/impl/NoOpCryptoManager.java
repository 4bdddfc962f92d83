/*
 * Pass-through implementation of all three manager interfaces, registered when wcsp.enabled is
 * false or unset, so any of them can be injected and returns its input unchanged.
 */
package cn.belrilia.crypto.core.impl;

import cn.belrilia.crypto.core.ICryptoManager;
import cn.belrilia.crypto.core.ILightCryptoManager;
import cn.belrilia.crypto.core.ISm4CryptoManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 无操作加解密管理器
 * <p>该管理器作为默认的加解密服务实现，
 * 在未启用加解密功能时提供空实现，不进行任何加解密操作。</p>
 *
 * @see ICryptoManager
 */
@Component
@ConditionalOnProperty(value = "wcsp.enabled", havingValue = "false", matchIfMissing = true)
public class NoOpCryptoManager implements ICryptoManager, ILightCryptoManager, ISm4CryptoManager {

    @Override
    public String encrypt(String plaintext) {
        // The same reference is returned, so null in gives null out.
        return plaintext;
    }

    @Override
    public String decrypt(String ciphertext) {
        return ciphertext;
    }
}
