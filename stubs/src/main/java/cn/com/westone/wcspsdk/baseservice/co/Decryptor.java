/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk.baseservice.co;

import cn.com.westone.wcspsdk.WCSPException;

/**
 * 解密器
 */
public interface Decryptor extends AutoCloseable {

    byte[] doFinal(byte[] data) throws WCSPException;

    /**
     * 本替身的解密器不持有资源
     */
    @Override
    default void close() {
    }
}
