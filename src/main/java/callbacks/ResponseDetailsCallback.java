package callbacks;

import java.util.Map;

/** Told once by ResponseDetailsAdapter which requested fields it resolved. */
public interface ResponseDetailsCallback {
    void onFieldsResolved(Map<String, Object> resolvedValues, Map<String, Object> responseValues,
                          boolean hasCardField, boolean allMatched);
}
