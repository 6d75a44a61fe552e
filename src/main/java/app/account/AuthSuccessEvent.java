/*
 * Posted by AuthPresenter when authentication returns status "success", carrying the whole
 * response body for subscribers.
 */
package app.account;

import auth2.AuthenticateDataResponse;

public class AuthSuccessEvent {

    private AuthenticateDataResponse response;

    AuthSuccessEvent(AuthenticateDataResponse response) {
        this.response = response;
    }

    public AuthenticateDataResponse getResponse() {
        return this.response;
    }
}
