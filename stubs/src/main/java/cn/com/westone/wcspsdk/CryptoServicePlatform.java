/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 * It opens no connection: the keys of a tenant's app are kept in files under the work dir,
 * and all crypto runs in this process.
 */
package cn.com.westone.wcspsdk;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * 密码服务平台
 */
public class CryptoServicePlatform {

    private Path keyStore;

    public static CryptoServicePlatform getInstance() {
        return new CryptoServicePlatform();
    }

    /**
     * 初始化平台
     *
     * @param tenantId 租户ID
     * @param appId    应用ID
     * @param params   参数，须含 url 和 workdir
     * @throws InvalidParameterException 缺少参数时抛出
     */
    public void init(String tenantId, String appId, HashMap<String, Object> params)
        throws InvalidParameterException {
        for (Object value : new Object[] {tenantId, appId, params.get("url"), params.get("workdir")}) {
            if (value == null || value.toString().isBlank()) {
                throw new InvalidParameterException("tenantId, appId, url and workdir are required");
            }
        }
        keyStore = Paths.get(params.get("workdir").toString(), tenantId, appId);
    }

    /**
     * 授权（登录的替身：只拒绝空密钥）
     */
    public void authorize(AuthSecretParameterSpec spec) throws WCSPException {
        if (spec.secret == null || spec.secret.isEmpty()) {
            throw new WCSPException("secret is empty");
        }
    }

    /**
     * 释放平台实例；之后在其上初始化服务会失败
     */
    @Override
    public void finalize() {
        keyStore = null;
    }

    /**
     * 本租户本应用的密钥文件目录，未初始化或已释放时为 null
     */
    public Path keyStore() {
        return keyStore;
    }
}
