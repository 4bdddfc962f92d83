/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 数据转换工具
 */
public class ConversionUtils {

    public static class Data {

        public static byte[] fromUTF8String(String text) {
            return text.getBytes(StandardCharsets.UTF_8);
        }

        public static String toUTF8String(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }

        public static String toBase64String(byte[] data) {
            return Base64.getEncoder().encodeToString(data);
        }

        /**
         * @throws IllegalArgumentException 非法Base64时抛出
         */
        public static byte[] fromBase64String(String base64) {
            return Base64.getDecoder().decode(base64);
        }
    }
}
