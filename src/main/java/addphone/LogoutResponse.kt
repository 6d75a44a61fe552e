/*
 * Wraps a logout response body so it can be posted as one bus event.
 */
package addphone

import model.LogoutDataResponse

class LogoutResponse(logoutDataResponse: LogoutDataResponse) {
    var logoutDataResponse: LogoutDataResponse = logoutDataResponse
        private set
}
