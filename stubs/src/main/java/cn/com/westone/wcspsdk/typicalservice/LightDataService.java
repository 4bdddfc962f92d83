/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk.typicalservice;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.WCSPException;
import cn.com.westone.wcspsdk.baseservice.co.COService;
import cn.com.westone.wcspsdk.baseservice.co.Decryptor;
import cn.com.westone.wcspsdk.baseservice.co.Encryptor;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.westone.wcspsdk.baseservice.km.KMService;
import cn.com.westone.wcspsdk.baseservice.km.KeyNoUpdateStrategySpec;

import java.util.Arrays;

/**
 * 轻量级数据加解密服务
 * <p>
 * 以应用自己的数据密钥做SM4-CBC-PKCS7，密文为16字节随机IV加CBC密文
 * </p>
 */
public class LightDataService {

    private static final String DATA_KEY_ALIAS = "WCSP_LIGHT_DATA_KEY";

    private static final int IV_LENGTH = 16;

    private final CryptoServicePlatform platform;

    private COService coService;

    private KMSecretKey dataKey;

    private LightDataService(CryptoServicePlatform platform) {
        this.platform = platform;
    }

    public static LightDataService getInstance(CryptoServicePlatform platform) {
        return new LightDataService(platform);
    }

    /**
     * 取得应用的数据密钥，首次使用时创建
     */
    public void init() throws WCSPException {
        KMService kmService = KMService.getInstance(platform);
        kmService.init();
        // One lock for the whole process, so that two threads coming first at once make one key.
        synchronized (LightDataService.class) {
            KMSecretKey[] keys = kmService.getSecretKeyList(DATA_KEY_ALIAS);
            dataKey = keys.length > 0 ? keys[0] : kmService.createSecretKey("SM4", "ENC", DATA_KEY_ALIAS,
                "light data key", new KeyNoUpdateStrategySpec.Builder().build());
        }
        coService = COService.getInstance("CO-REMOTE", platform);
        coService.init();
    }

    public CryptoServicePlatform platform() {
        return platform;
    }

    public byte[] encrypt(byte[] data) throws WCSPException {
        byte[] iv = coService.generateRandom(IV_LENGTH);
        byte[] ciphertext;
        try (Encryptor encryptor = coService.getEncryptor(dataKey, iv, "CBC", "PKCS7Padding")) {
            ciphertext = encryptor.doFinal(data);
        }
        byte[] ivCiphertext = Arrays.copyOf(iv, IV_LENGTH + ciphertext.length);
        System.arraycopy(ciphertext, 0, ivCiphertext, IV_LENGTH, ciphertext.length);
        return ivCiphertext;
    }

    public byte[] decrypt(byte[] ivCiphertext) throws WCSPException {
        if (ivCiphertext.length < IV_LENGTH) {
            throw new WCSPException("ciphertext shorter than its IV");
        }
        byte[] iv = Arrays.copyOf(ivCiphertext, IV_LENGTH);
        try (Decryptor decryptor = coService.getDecryptor(dataKey, iv, "CBC", "PKCS7Padding")) {
            return decryptor.doFinal(Arrays.copyOfRange(ivCiphertext, IV_LENGTH, ivCiphertext.length));
        }
    }
}
