/*
 * Produces the current time-based one-time password for a card's TOTP settings. It reads the
 * Base32 secret, digit count, period in seconds and algorithm name, and maps the name to an HMAC
 * algorithm. It then decodes the secret and has the library generator compute the code. A missing
 * secret yields an empty string, and a key or algorithm exception returns the exception's text
 * instead of a code.
 */
package app.util

import app.card.TotpDetails
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator
import org.apache.commons.codec.binary.Base32
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

object TotpGenerator {

    fun generateCode(totpDetails: TotpDetails): String {

        return try {

            if (totpDetails.parameters.secret == null) {
                return ""
            }

            val secret = totpDetails.parameters.secret!!
            val digits = totpDetails.parameters.digits!!
            // Algorithm names that are unknown or null match no branch below and keep SHA1.
            var cryptoAlgorithm = HmacAlgorithm.SHA1

            when (totpDetails.algorithm) {
                TotpAlgorithm.SHA1.value -> {
                    cryptoAlgorithm = HmacAlgorithm.SHA1
                }
                TotpAlgorithm.SHA256.value -> {
                    cryptoAlgorithm = HmacAlgorithm.SHA256
                }
                TotpAlgorithm.SHA512.value -> {
                    cryptoAlgorithm = HmacAlgorithm.SHA512
                }
            }

            val totp = TimeBasedOneTimePasswordConfig(
                totpDetails.periodSec,
                TimeUnit.SECONDS,
                digits,
                cryptoAlgorithm)

            val codec = Base32()
            val plainTextSecret = codec.decode(
                secret.toByteArray())

            TimeBasedOneTimePasswordGenerator(plainTextSecret, totp).generate()
        } catch (e: NoSuchAlgorithmException) {
            e.toString()
        } catch (e: InvalidKeyException) {
            e.toString()
        }
    }
}
