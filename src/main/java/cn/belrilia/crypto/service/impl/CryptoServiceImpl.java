/*
 * Spring service that implements the string crypto contract by passing each call straight to the
 * lightweight crypto manager and logging the ciphertext.
 */
package cn.belrilia.crypto.service.impl;

import cn.belrilia.crypto.core.ILightCryptoManager;
import cn.belrilia.crypto.core.ISm4CryptoManager;
import cn.belrilia.crypto.service.ICryptoService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CryptoServiceImpl implements ICryptoService {

    /**
     * Both managers arrive through the Lombok-generated constructor, which Spring uses for
     * injection.
     */
    private final ILightCryptoManager lightCryptoManager;

    private final ISm4CryptoManager sm4CryptoManager;

    /**
     * 使用轻量级国密算法进行加密
     *
     * @param plaintext 需要加密的明文
     * @return 加密后的密文
     */
    @Override
    public String encrypt(String plaintext) throws Exception {
        //轻量级加密
        String lightCiphertext = lightCryptoManager.encrypt(plaintext);
        // This is logged at error level, so the line still appears when lower log levels are
        // switched off.
        log.error("轻量级密文[{}]::SM4密文[{}]", lightCiphertext, "sm4Ciphertext");
        return lightCiphertext;
    }

    /**
     * 使用轻量级国密算法进行解密
     *
     * @param ciphertext 需要解密的密文
     * @return 解密后的明文
     */
    @Override
    public String decrypt(String ciphertext) throws Exception {
        //轻量级解密
        String lightPlaintext = lightCryptoManager.decrypt(ciphertext);
        // This logs the incoming ciphertext, not the recovered plaintext.
        log.error("轻量级密文[{}]::SM4密文[{}] 解密完成", ciphertext, "sm4Ciphertext");
        return lightPlaintext;
    }


}
