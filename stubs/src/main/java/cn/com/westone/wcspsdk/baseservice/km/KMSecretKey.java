/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk.baseservice.km;

import cn.com.westone.wcspsdk.WCSPException;

import java.util.Arrays;

/**
 * 密钥句柄
 */
public class KMSecretKey {

    private final String keyId;

    private byte[] material;

    KMSecretKey(String keyId, byte[] material) {
        this.keyId = keyId;
        this.material = material;
    }

    public String keyId() {
        return keyId;
    }

    /**
     * 密钥值，供本替身的密码运算使用
     *
     * @throws WCSPException 句柄已关闭时抛出
     */
    public byte[] material() throws WCSPException {
        if (material == null) {
            throw new WCSPException("key " + keyId + " is closed");
        }
        return material;
    }

    /**
     * 关闭句柄并清除其密钥值
     */
    public void close() {
        if (material != null) {
            Arrays.fill(material, (byte) 0);
            material = null;
        }
    }
}
