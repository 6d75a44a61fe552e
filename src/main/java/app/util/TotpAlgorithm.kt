package app.util

/**
 * The TOTP hash algorithms a card's TOTP settings can name; value is the name the server sends.
 */
enum class TotpAlgorithm(val value: String) {
    SHA1("SHA1"),
    SHA256("SHA256"),
    SHA512("SHA512"),
}
