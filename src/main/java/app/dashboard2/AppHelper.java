package app.dashboard2;

import android.content.Context;

import app.account.ProgressListener;

/**
 * What DashboardUtils.startCardRequest hands a card request to: the card and issuer ids, the SSO
 * token, the holder's name, email and contact number, the device id, the progress listener and
 * the region. Nothing in the tree implements it yet; its server call is not known.
 */
public interface AppHelper {
    void startRequest(Context context, String cardId, String issuerId, String ssoToken, String firstName, String lastName,
                      String email, String contactNumber, String deviceId, ProgressListener progressListener, String region);
}
