package auth

/** Bus event: the callback URL of an identity request answered. */
class JwtResponseHolder(private val response: JwtResponse) {
    fun getJwtResponse(): JwtResponse = response
}
