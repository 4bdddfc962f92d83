package cn.belrilia.crypto.core;

/**
 * 加密和解密管理器
 * <p>
 * 提供字符串的加密和解密功能
 * </p>
 *
 */
public interface ICryptoManager {

    /**
     * 加密方法
     *
     * @param plaintext 待加密的明文
     * @return 加密后的密文
     * @throws Exception 加密过程中的异常
     */
    String encrypt(String plaintext) throws Exception;

    /**
     * 解密方法
     *
     * @param ciphertext 待解密的密文
     * @return 解密后的明文
     * @throws Exception 解密过程中的异常
     */
    String decrypt(String ciphertext) throws Exception;
}
