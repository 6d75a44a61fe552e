/*
 * Wraps a successful invitation reply for the bus; response returns that object.
 */
package app.lanleria

import app.lanleria.api.LanleRiaDataResponse

class LanleRiaResult(val lanleRiaDataResponse: LanleRiaDataResponse) {
    val response: LanleRiaDataResponse get() = lanleRiaDataResponse
}
