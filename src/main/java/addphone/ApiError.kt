/*
 * Holds an error's status, message and code, with message and code readable but not settable
 * outside.
 */
package addphone

class ApiError(
    private var status: String,
    errorMessage: String,
    errorCode: String
) {
    var errorMessage: String? = errorMessage
        private set

    var errorCode: String? = errorCode
        private set
}
