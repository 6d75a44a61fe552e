package ue

/**
 * The claims of a scanned identity-request JWT. The map holds the payload claims (so Gson writes
 * them as one JSON object); the header is kept beside it for signing the answer.
 */
class Claims(private val headerClaims: Map<String, Any?>, payload: Map<String, Any?>) : LinkedHashMap<String, Any?>(payload) {
    fun getHeader(): Map<String, Any?> = headerClaims

    fun getPayload(): Map<String, Any?> = this
}
