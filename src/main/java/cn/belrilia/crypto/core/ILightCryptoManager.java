package cn.belrilia.crypto.core;

/**
 * 轻量级加解密管理器
 * <p>
 * 提供字符串的加密和解密功能
 * </p>
 *
 */
public interface ILightCryptoManager extends ICryptoManager {

}
