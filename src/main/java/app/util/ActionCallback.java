/*
 * Callbacks for an action flow: finishing, a typed result with an Organization, messages and
 * cancelling.
 */
package app.util;

import model.Organization;

public interface ActionCallback {
    void onDone();
    void onResult(int type, String requestId, String message, Organization device);
    void onMessage(CharSequence message);
    void onCancel();
}
