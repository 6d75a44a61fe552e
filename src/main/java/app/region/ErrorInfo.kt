/*
 * Immutable pair of an error code and its message, both publicly readable.
 */
package app.region

class ErrorInfo(
    val errorCode: String,
    val errorMsg: String
) {
}
