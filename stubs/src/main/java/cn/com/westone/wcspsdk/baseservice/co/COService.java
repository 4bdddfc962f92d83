/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 * The "remote" crypto runs in this process: SM4 through BouncyCastle.
 */
package cn.com.westone.wcspsdk.baseservice.co;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.WCSPException;
import cn.com.westone.wcspsdk.baseservice.km.KMSecretKey;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * 密码运算服务
 */
public class COService {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static COService getInstance(String type, CryptoServicePlatform platform) {
        return new COService();
    }

    public void init() {
    }

    public byte[] generateRandom(int length) {
        byte[] random = new byte[length];
        RANDOM.nextBytes(random);
        return random;
    }

    public Encryptor getEncryptor(KMSecretKey key, byte[] iv, String mode, String padding) throws WCSPException {
        PaddedBufferedBlockCipher cipher = sm4(true, key, iv, mode, padding);
        return data -> run(cipher, data);
    }

    public Decryptor getDecryptor(KMSecretKey key, byte[] iv, String mode, String padding) throws WCSPException {
        PaddedBufferedBlockCipher cipher = sm4(false, key, iv, mode, padding);
        return data -> run(cipher, data);
    }

    private static PaddedBufferedBlockCipher sm4(boolean encrypt, KMSecretKey key, byte[] iv, String mode,
        String padding) throws WCSPException {
        if (!"CBC".equals(mode) || !"PKCS7Padding".equals(padding)) {
            throw new WCSPException("unsupported SM4 mode " + mode + "/" + padding);
        }
        PaddedBufferedBlockCipher cipher =
            new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        try {
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key.material()), iv));
        } catch (IllegalArgumentException e) {
            throw new WCSPException("bad SM4 key or IV", e);
        }
        return cipher;
    }

    private static byte[] run(PaddedBufferedBlockCipher cipher, byte[] data) throws WCSPException {
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (DataLengthException | InvalidCipherTextException e) {
            throw new WCSPException("SM4 failed", e);
        }
    }
}
