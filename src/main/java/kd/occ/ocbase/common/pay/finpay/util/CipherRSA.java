/*
 * Signs text with an RSA private key and checks a signature with the matching public key. Both
 * work over the UTF-8 bytes with SHA-256 with RSA. A signing failure becomes a ServiceException,
 * while any verification failure becomes false.
 */
package kd.occ.ocbase.common.pay.finpay.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import kd.occ.ocbase.common.pay.exception.ServiceException;

/**
 * RSA2（SHA256withRSA）签名与验签：私钥为 Base64 的 PKCS#8，公钥为 Base64 的 X.509，签名为 Base64
 */
public class CipherRSA {
    private static final String ALGORITHM = "SHA256withRSA";

    private CipherRSA() {
    }

    /**
     * Base64 decode errors, a bad key, null input and signing errors are all rethrown as
     * ServiceException, with the cause kept.
     */
    public static String sign(String content, String privateKeyPkcs8) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyPkcs8))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new ServiceException("RSA2签名失败:" + e.getMessage(), e);
        }
    }

    public static boolean verify(String content, String publicKey, String sign) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            // A bad public key, a malformed Base64 signature and a non-matching signature all give
            // false here, so a caller cannot tell them apart.
            return false;
        }
    }
}
