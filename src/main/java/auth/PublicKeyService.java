package auth;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;

import ue.Claims;

/**
 * The QR invite screen's reader of a scanned identity request: a JWT signed with RS256 by the
 * requester, whose header carries the requester's public key (jwk). Its claims and the requester's
 * name (iss) go into SessionHolder, where the identity-request screen reads them.
 */
public class PublicKeyService {

    /** Whether the payload is a JWT; its header and claims then stand in SessionHolder. */
    @SuppressWarnings("unchecked")
    public boolean readRequest(String payload) {
        try {
            String[] parts = payload.trim().split("\\.");
            Map<String, Object> claims = new Gson().fromJson(decode(parts[1]), Map.class);
            SessionHolder session = SessionHolder.getInstance();
            session.setClaims(new Claims(header(parts), claims));
            session.setToken(claims.get("iss") == null ? null : claims.get("iss").toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the payload's RS256 signature checks with the public key its header carries. */
    @SuppressWarnings("unchecked")
    public boolean isSignatureValid(String payload) {
        try {
            String[] parts = payload.trim().split("\\.");
            Map<String, Object> header = header(parts);
            Map<String, Object> jwk = (Map<String, Object>) header.get("jwk");
            if (!"RS256".equals(header.get("alg")) || jwk == null) return false;
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("n").toString())),
                    new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("e").toString()))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> header(String[] parts) {
        return new Gson().fromJson(decode(parts[0]), Map.class);
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }
}
