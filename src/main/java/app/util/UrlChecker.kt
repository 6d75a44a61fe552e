package app.util

/** Tells whether an identity request's answer text is an HTML page, shown in a WebView then. */
object UrlChecker {
    private val htmlTag = Regex("<\\s*[a-zA-Z!][^>]*>")

    @JvmStatic
    fun isErrorCode(text: String?): Boolean = text != null && htmlTag.containsMatchIn(text)
}
