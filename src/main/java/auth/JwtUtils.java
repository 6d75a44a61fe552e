package auth;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import logging.Logger;

/** Reads the claims of a sign-in token (a JWT) without checking its signature. */
public class JwtUtils {

    /** The claim as text, or null when the token can't be read or lacks the claim. */
    public String getClaim(String token, String name) {
        try {
            Claim claim = new JWT(token).getClaim(name);
            return claim.asString() != null ? claim.asString() : (claim.asLong() != null ? String.valueOf(claim.asLong()) : null);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /** True when the token can't be read or its expiry has passed. */
    public boolean isTokenExpired(String token) {
        try {
            return new JWT(token).isExpired(0);
        } catch (Exception e) {
            Logger.logException(e);
            return true;
        }
    }
}
