package app.util

import android.util.Base64
import com.dorbedex.dorbedex.Id123Application
import io.id123.professionalid.R
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts an identifier (the sign-in email) with AES-256-GCM before it is sent for key
 * registration. The result is "ciphertext|tag", both Base64: the request carries the ciphertext as
 * the identifier and the 16-byte GCM tag in its authentication block. The key is the one the app
 * shares with its server: R.string.identifier_key (Base64).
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
            val encoded = Id123Application.getAppContext()!!.getString(R.string.identifier_key)
            SecretKeySpec(Base64.decode(encoded, Base64.DEFAULT), "AES")
        }
    }
}
