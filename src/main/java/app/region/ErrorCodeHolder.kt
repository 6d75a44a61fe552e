/*
 * Holds an error code and message in private vars with no accessors.
 */
package app.region

class ErrorCodeHolder(
    private var errorCode: String,
    private var errorMsg: String
)
