/*
 * Starts the Spring Boot application; component scanning and auto-configuration begin from this
 * class's package.
 */
package cn.belrilia.crypto;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 加解密服务启动类
 */
@SpringBootApplication
public class CryptoApplication {

    public static void main(String[] args) {
        SpringApplication.run(CryptoApplication.class, args);
    }
}
