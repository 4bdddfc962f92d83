/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 * Each key is a properties file <keyId>.key in the platform's key store folder.
 */
package cn.com.westone.wcspsdk.baseservice.km;

import cn.com.westone.wcspsdk.CryptoServicePlatform;
import cn.com.westone.wcspsdk.WCSPException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * 密钥管理服务
 */
public class KMService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path keyStore;

    private KMService(CryptoServicePlatform platform) {
        this.keyStore = platform.keyStore();
    }

    public static KMService getInstance(CryptoServicePlatform platform) {
        return new KMService(platform);
    }

    public void init() throws WCSPException {
        if (keyStore == null) {
            throw new WCSPException("platform is not initialized or already finalized");
        }
        try {
            Files.createDirectories(keyStore);
        } catch (IOException e) {
            throw new WCSPException("cannot open key store " + keyStore, e);
        }
    }

    /**
     * 按密钥ID获取密钥
     *
     * @return 密钥，不存在时为 null
     */
    public KMSecretKey getSecretKey(String keyId) throws WCSPException {
        Path file = keyStore.resolve(keyId + ".key");
        return Files.exists(file) ? toKey(keyId, load(file)) : null;
    }

    /**
     * 按别名获取密钥（按密钥ID排序）
     *
     * @return 密钥数组，无匹配时为空数组
     */
    public KMSecretKey[] getSecretKeyList(String alias) throws WCSPException {
        List<KMSecretKey> keys = new ArrayList<>();
        try (Stream<Path> files = Files.list(keyStore)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".key")).sorted().toList()) {
                Properties key = load(file);
                if (alias.equals(key.getProperty("alias"))) {
                    keys.add(toKey(file.getFileName().toString().replace(".key", ""), key));
                }
            }
        } catch (IOException e) {
            throw new WCSPException("cannot list key store " + keyStore, e);
        }
        return keys.toArray(new KMSecretKey[0]);
    }

    /**
     * 新建随机的128位SM4密钥
     */
    public KMSecretKey createSecretKey(String algorithm, String usage, String alias, String description,
        KeyNoUpdateStrategySpec strategy) throws WCSPException {
        if (!"SM4".equals(algorithm)) {
            throw new WCSPException("unsupported algorithm " + algorithm);
        }
        byte[] material = new byte[16];
        RANDOM.nextBytes(material);
        String keyId = UUID.randomUUID().toString();
        Properties key = new Properties();
        key.setProperty("algorithm", algorithm);
        key.setProperty("usage", usage);
        key.setProperty("alias", alias);
        key.setProperty("description", description);
        key.setProperty("material", Base64.getEncoder().encodeToString(material));
        try {
            // Written aside, then moved into place, so that no reader sees half a key.
            Path temp = Files.createTempFile(keyStore, keyId, ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp)) {
                key.store(writer, null);
            }
            Files.move(temp, keyStore.resolve(keyId + ".key"), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new WCSPException("cannot store key " + keyId, e);
        }
        return new KMSecretKey(keyId, material);
    }

    private static Properties load(Path file) throws WCSPException {
        Properties key = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            key.load(reader);
        } catch (IOException e) {
            throw new WCSPException("cannot read key " + file, e);
        }
        return key;
    }

    private static KMSecretKey toKey(String keyId, Properties key) {
        return new KMSecretKey(keyId, Base64.getDecoder().decode(key.getProperty("material")));
    }
}
