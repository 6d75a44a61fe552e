package app.util

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts an identifier (the sign-in email) with AES-256-GCM before it is sent for key
 * registration. The result is "ciphertext|tag", both Base64: the request carries the ciphertext as
 * the identifier and the 16-byte GCM tag in its authentication block. The key is made once per
 * process.
 */
class EncryptionHelper {

    fun encrypt(plainText: String): String? {
        return try {
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            val sealed = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            val body = sealed.copyOfRange(0, sealed.size - TAG_BITS / 8)
            val tag = sealed.copyOfRange(sealed.size - TAG_BITS / 8, sealed.size)
            Base64.encodeToString(iv + body, Base64.NO_WRAP) + "|" + Base64.encodeToString(tag, Base64.NO_WRAP)
        } catch (e: Exception) {
            logging.Logger.logException(e)
            null
        }
    }

    companion object {
        private const val IV_LENGTH = 12
        private const val TAG_BITS = 128

        private val key: SecretKey by lazy {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        }
    }
}
