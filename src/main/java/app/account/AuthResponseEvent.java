/*
 * Holds one authentication response for bus subscribers; nothing in this class changes it after
 * construction.
 */
package app.account;

import auth2.AuthenticateDataResponse;

public class AuthResponseEvent {

    private AuthenticateDataResponse response;

    AuthResponseEvent(AuthenticateDataResponse response) {
        this.response = response;
    }

    public AuthenticateDataResponse getResponse() {
        return this.response;
    }
}
