/*
 * Serializable Lombok data holder for a decrypted result, with generated accessors and both empty
 * and all-field constructors.
 */
package cn.belrilia.crypto.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DecryptResponse implements Serializable {
    private static final long serialVersionUID = 8219819651602227483L;

    private String DecryptedData;

}
