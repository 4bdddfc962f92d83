/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk.baseservice.km;

/**
 * 密钥不更新策略
 */
public class KeyNoUpdateStrategySpec {

    public static class Builder {

        public KeyNoUpdateStrategySpec build() {
            return new KeyNoUpdateStrategySpec();
        }
    }
}
