package app.util

import app.card.TotpDetails
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

object TotpGenerator {

    /**
     * Returns the code, an empty string when there is no secret, or the exception text when the
     * algorithm or key is rejected.
     */
    fun generateCode(totpDetails: TotpDetails): String {

        return try {

            if (totpDetails.parameters.secret == null) {
                return ""
            }

            val secret = totpDetails.parameters.secret!!
            // Null digits throw NullPointerException, which neither catch handles.
            val digits = totpDetails.parameters.digits!!
            var cryptoAlgorithm = te.a.SHA1

            // An algorithm value matching none of these keeps SHA1.
            when (totpDetails.algorithm) {
                TotpAlgorithm.SHA1.value -> {
                    cryptoAlgorithm = te.a.SHA1
                }
                TotpAlgorithm.SHA256.value -> {
                    cryptoAlgorithm = te.a.SHA256
                }
                TotpAlgorithm.SHA512.value -> {
                    cryptoAlgorithm = te.a.SHA512
                }
            }

            val totp = te.d(
                totpDetails.periodSec,
                TimeUnit.SECONDS,
                digits,
                cryptoAlgorithm)

            val codec = vg.a()
            val plainTextSecret = codec.f(
                secret.toByteArray())

            te.e(plainTextSecret, totp).c()
        } catch (e: NoSuchAlgorithmException) {
            e.toString()
        } catch (e: InvalidKeyException) {
            e.toString()
        }
    }
}
