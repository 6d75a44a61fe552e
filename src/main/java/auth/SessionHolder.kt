package auth

import android.util.Base64
import java.security.KeyPair
import ue.Claims

/**
 * The identity request being answered: its claims, the name shown for its sender (token) and the
 * key pair the answer is signed with.
 */
class SessionHolder {
    var claims: Claims? = null
    var token: String? = null
    var keyPair: KeyPair? = null

    /** The public key of keyPair in PEM form, or null before a key pair is made. */
    val publicKeyString: String?
        get() = keyPair?.public?.encoded?.let {
            "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(it, Base64.DEFAULT) + "-----END PUBLIC KEY-----"
        }

    companion object {
        private val instance = SessionHolder()

        @JvmStatic
        fun getInstance(): SessionHolder? = instance
    }
}
