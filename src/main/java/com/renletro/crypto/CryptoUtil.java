package com.renletro.crypto;

import com.renletro.util.HexUtils;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS#5 padding) between text and Base64 under a hex key, as the auth server and the
 * decode server exchange their JSON. A key or text that does not fit gives null.
 */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static String encrypt(String data, String hexKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(hexKey), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String data, String hexKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(hexKey), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
