package auth;

/**
 * The QR invite screen's session helper for the identity-request keys. The screen only creates it;
 * the keys themselves are made and used by the identity-request screen.
 */
public class PublicKeyService {
}
