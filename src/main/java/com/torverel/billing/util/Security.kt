/*
 * Checks a purchase in three steps: it decodes the app's base64 public key into an RSA key,
 * decodes the base64 signature, and verifies that signature over the signed data's bytes.
 * verifyPurchase rejects empty input before any decoding. generatePublicKey turns key problems
 * into IOException, and verify turns a bad signature encoding or a rejected key into false.
 */
package com.torverel.billing.util

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Purchase signature check: the purchase's original JSON must be signed (SHA1withRSA) by the
 * private key whose base64 X.509 public key the app holds.
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * False when any argument is empty or the signature does not match; an unreadable key throws
     * IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // This check runs before the key is decoded, so an empty argument returns false even when
        // the key itself is unusable.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey = try {
        // Base64.decode throws IllegalArgumentException on malformed base64, which the last catch
        // turns into IOException.
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    } catch (e: NoSuchAlgorithmException) {
        // A missing RSA provider is not a problem with the key, so it is rethrown unchecked rather
        // than as IOException.
        throw RuntimeException(e)
    } catch (e: InvalidKeySpecException) {
        throw IOException("Invalid key specification: $e")
    } catch (e: IllegalArgumentException) {
        throw IOException("Invalid key encoding: $e")
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(publicKey)
                // Kotlin's toByteArray encodes the string as UTF-8, so the signature is checked
                // over those bytes.
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
