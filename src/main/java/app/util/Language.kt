/*
 * Lists the supported languages with their two-letter codes and looks one up by exact code.
 */
package app.util

enum class Language(
    val code: String,
) {
    ENGLISH(
        "en"),
    ARABIC(
        "ar"),
    FRENCH(
        "fr"),
    SPANISH(
        "es"),
    GERMAN(
        "de"),
    ITALIAN(
        "it"),
    PORTUGUESE(
        "pt");

    companion object {
        fun fromCode(
            value: String,
        ): Language? {
            for (t in Language.values()) {
                if (t.code == value) {
                    return t
                }
            }
            // The match is case-sensitive, so "EN" or an unlisted code gives null.
            return null
        }
    }
}
