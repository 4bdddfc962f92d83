/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk;

/**
 * 以应用密钥授权的参数
 */
public class AuthSecretParameterSpec {

    final String secret;

    private AuthSecretParameterSpec(String secret) {
        this.secret = secret;
    }

    public static class Builder {

        private String secret;

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public AuthSecretParameterSpec build() {
            return new AuthSecretParameterSpec(secret);
        }
    }
}
