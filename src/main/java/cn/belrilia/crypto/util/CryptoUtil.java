package cn.belrilia.crypto.util;

/**
 * 加解密工具类
 */
public class CryptoUtil {
}
