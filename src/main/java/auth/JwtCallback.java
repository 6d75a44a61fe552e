package auth;

import java.util.Map;

import callbacks.ResponseDetailsCallback;

/** The identity-request screen's name for the resolved-fields callback of ResponseDetailsAdapter. */
public interface JwtCallback extends ResponseDetailsCallback {
    void onCardDataReceived(Map<String, Object> cardData, Map<String, Object> requested,
                            boolean isMatched, boolean isInvalidFormat);

    @Override
    default void onFieldsResolved(Map<String, Object> resolvedValues, Map<String, Object> responseValues,
                                  boolean hasCardField, boolean allMatched) {
        onCardDataReceived(resolvedValues, responseValues, hasCardField, allMatched);
    }
}
