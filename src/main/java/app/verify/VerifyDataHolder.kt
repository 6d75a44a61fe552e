/*
 * Wraps a successful verify response so it can be posted on the bus as its own type.
 */
package app.verify

import app.model.VerifyUserResponse

class VerifyDataHolder(val verifyDataResponse: VerifyUserResponse) {
    val data: VerifyUserResponse get() = verifyDataResponse
}
