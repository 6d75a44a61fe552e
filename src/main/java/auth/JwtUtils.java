package auth;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import app.util.DateUtils;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;

/** Reads the claims of a sign-in token (a JWT) without checking its signature. */
public class JwtUtils {

    /**
     * The claim as text, or null when the token can't be read or lacks the claim. The expiry (exp)
     * comes as the date the SSO store's refresh check reads (DateUtils.isAfter).
     */
    public String getClaim(String token, String name) {
        try {
            Claim claim = new JWT(token).getClaim(name);
            if (name.equals("exp") && claim.asDate() != null) return new DateUtils().format(claim.asDate(), "yyyy-MM-dd'T'HH:mm:ssZ");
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

    /** A new 2048-bit RSA key pair for signing an identity request's answer. */
    public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A JWT signed with RS256: the given header, and the given payload with the params put over
     * it.
     */
    public String createSignedToken(Map<String, ?> header, Map<String, ?> payload, RSAPrivateKey key,
                                    Map<String, ?> params) throws Exception {
        Map<String, Object> head = new LinkedHashMap<>(header);
        head.put("alg", "RS256");
        head.put("typ", "JWT");
        Map<String, Object> body = new LinkedHashMap<>(payload);
        body.putAll(params);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        Gson gson = new Gson();
        String unsigned = encoder.encodeToString(gson.toJson(head).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encoder.encodeToString(signature.sign());
    }
}
