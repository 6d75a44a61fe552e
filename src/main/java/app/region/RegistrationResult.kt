/*
 * Wraps a successful key registration response so it can be posted on the bus.
 */
package app.region

import app.region.api.ApiResponse

class RegistrationResult(registrationResponseBody: ApiResponse) {
    val registrationResponseBody: ApiResponse = registrationResponseBody
}
