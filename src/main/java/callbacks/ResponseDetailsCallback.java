package callbacks;

import java.util.Map;

/**
 * Told once the requested profile and card fields of an identity response are resolved
 * (ResponseDetailsAdapter). auth.JwtCallback is this interface under another name.
 */
public interface ResponseDetailsCallback {
    void onCardDataReceived(Map<String, Object> cardData, Map<String, Object> requested,
                            boolean isMatched, boolean isInvalidFormat);
}
