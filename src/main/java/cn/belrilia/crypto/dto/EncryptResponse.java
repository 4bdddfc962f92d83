/*
 * Serializable Lombok data holder that pairs encrypted output with its algorithm name and a
 * timestamp, with Lombok-generated accessors, equals, hashCode and constructors.
 */
package cn.belrilia.crypto.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptResponse implements Serializable {

    private static final long serialVersionUID = -5436694514766687701L;

    /**
     * 加密后的数据
     */
    private String encryptedData;

    /**
     * 使用的加密算法
     */
    private String algorithm;

    /**
     * 加密时间戳
     */
    private long timestamp;
}
