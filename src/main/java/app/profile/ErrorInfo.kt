/*
 * Holds an error's status, message and code; status stays private.
 */
package app.profile

class ErrorInfo(private val status: String, val errorMessage: String, val errorCode: String)
