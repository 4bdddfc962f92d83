package cn.belrilia.crypto.controller;

import cn.belrilia.crypto.service.ICryptoService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 加解密服务对外接口
 * <p>
 * 提供数据加密和解密的HTTP接口
 * </p>
 *
 */
@RestController
@RequestMapping("/crypto/open/api")
@RequiredArgsConstructor
public class CryptoController {

    private final ICryptoService cryptoService;

    /**
     * 加密接口
     * <p>
     * 接收POST请求，将请求体中的明文进行加密
     * </p>
     *
     * @param plaintext 待加密的明文
     * @return 加密后的密文
     * @throws Exception 加密过程中的异常
     */
    @PostMapping("/encrypt")
    public ResponseEntity<String> encrypt(@RequestBody String plaintext) throws Exception {
        String ciphertext = cryptoService.encrypt(plaintext);
        return ResponseEntity.ok(ciphertext);
    }

    /**
     * 解密接口
     * <p>
     * 接收POST请求，将请求体中的密文进行解密
     * </p>
     *
     * @param ciphertext 待解密的密文
     * @return 解密后的明文
     * @throws Exception 解密过程中的异常
     */
    @PostMapping("/decrypt")
    public ResponseEntity<String> decrypt(@RequestBody String ciphertext) throws Exception {
        String plaintext = cryptoService.decrypt(ciphertext);
        return ResponseEntity.ok(plaintext);
    }

    /**
     * 健康检查接口
     * <p>
     * 用于检查服务是否正常运行
     * </p>
     *
     * @return 服务运行状态
     */
    @GetMapping("/health")
    public ResponseEntity<String> healthCheck() {
        return ResponseEntity.ok("加密服务运行正常");
    }
}
