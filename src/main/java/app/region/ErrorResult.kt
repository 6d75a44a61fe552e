/*
 * Stores an error code and message privately, exposing neither outside the class.
 */
package app.region

class ErrorResult(
    private var errorCode: String,
    private var errorMsg: String
)
