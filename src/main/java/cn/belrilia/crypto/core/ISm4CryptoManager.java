package cn.belrilia.crypto.core;

/**
 * SM4加密管理器
 * <p>
 * 提供基于SM4的字符串加密和解密功能
 * </p>
 *
 */
public interface ISm4CryptoManager extends ICryptoManager {

}
