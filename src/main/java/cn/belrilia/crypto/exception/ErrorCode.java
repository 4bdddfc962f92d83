/*
 * Error categories, each with a Chinese message and a numeric code taken from its declaration
 * position.
 */
package cn.belrilia.crypto.exception;

import lombok.Getter;

@Getter
public enum ErrorCode {
    ENCRYPTION_FAILED("加密失败"),
    DECRYPTION_FAILED("解密失败"),
    CONFIGURATION_ERROR("配置错误"),
    SDK_INIT_FAILED("SDK初始化失败"),
    INVALID_INPUT("无效输入"),
    CONTEXT_INVALID("SM4上下文无效"),
    KEY_NOT_FOUND("固定密钥不存在"),
    PLATFORM_ERROR("密码服务平台错误"),
    PLATFORM_ACQUIRE_FAILED("密码服务平台获取失败");

    private final String message;
    private final int code;

    ErrorCode(String message) {
        this.message = message;
        // The code is the ordinal, so ENCRYPTION_FAILED is 0 and PLATFORM_ACQUIRE_FAILED is 8, and
        // reordering the constants changes every later code.
        this.code = this.ordinal();
    }

}
