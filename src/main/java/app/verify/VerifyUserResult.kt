/*
 * Carries a failed verify outcome to bus subscribers; only errorMessage and errorCode are readable
 * from outside.
 */
package app.verify

class VerifyUserResult(private val status: String, val errorMessage: String, val errorCode: String, private val authToken: String, private val validationTries: String) {
}
