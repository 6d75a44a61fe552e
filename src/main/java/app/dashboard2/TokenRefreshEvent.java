/*
 * Wraps a token refresh reply, set only through a package-private constructor.
 */
package app.dashboard2;

import app.api.DataListResponse;

public class TokenRefreshEvent {
    private DataListResponse response;

    TokenRefreshEvent(DataListResponse response) {
        this.response = response;
    }
}
