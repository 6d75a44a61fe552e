package auth;

import com.auth0.android.jwt.JWT;

/**
 * Reads claims of an identity provider's id token (a JWT), without checking its signature.
 */
public class JwtUtils {

    /** The claim as a string, or null when the token lacks it. Throws on a token that is not a JWT. */
    public String getClaim(String token, String claim) {
        return new JWT(token).getClaim(claim).asString();
    }

    /** True once the token's "exp" time has passed. */
    public boolean isTokenExpired(String token) {
        return new JWT(token).isExpired(0);
    }
}
