package cn.belrilia.crypto.service;

/**
 * Both methods declare Exception, so callers must catch or propagate any checked failure.
 */
public interface ICryptoService {
   /**
     * 使用轻量级国密或SM4算法进行加密
     *
     * @param plaintext 需要加密的明文
     * @return 加密后的密文
     */
    String encrypt(String plaintext) throws Exception ;

    /**
     * 使用轻量级国密或SM4算法进行解密
     *
     * @param ciphertext 需要解密的密文
     * @return 解密后的明文
     */
    String decrypt(String ciphertext) throws Exception ;
}
