package com.zenretra.facesdk.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks an RSA signature (SHA-256) made over a text, against a PEM public key.
 */
object RsaSignatureUtil {

    /**
     * False when the signature does not match, or when the key or the signature cannot be read.
     */
    fun verify(data: String, signatureBase64: String, publicKeyPem: String): Boolean {
        return try {
            val keyBody = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(keyBody, Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(data.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(signatureBase64, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}
