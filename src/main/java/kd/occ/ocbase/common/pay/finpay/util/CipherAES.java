/*
 * Encrypts and decrypts UTF-8 text with AES in GCM mode, using the UTF-8 bytes of a string as the
 * key. encrypt puts a fresh IV in front of the output, and decrypt reads the IV back from the same
 * position, so both sides must use this layout. Both methods get their Cipher from the private
 * cipher helper.
 */
package kd.occ.ocbase.common.pay.finpay.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM 加解密：密钥为配置的key（16/24/32位字符），密文为 Base64(12字节IV + 密文及128位认证标签)
 */
public class CipherAES {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CipherAES() {
    }

    public static String encrypt(String plainText, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // Because the IV is random, encrypting the same text twice gives different output. For 5
        // bytes of text the result is 12 IV bytes + 5 + 16 tag bytes = 33 bytes, which is 44
        // Base64 characters.
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);
        // A wrong key or altered data fails the GCM tag check and throws, rather than returning
        // garbled text.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key's UTF-8 byte length must be 16, 24 or 32, or init throws an InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
