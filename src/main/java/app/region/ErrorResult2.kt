/*
 * Holds the error code and message posted when key registration fails.
 */
package app.region

class ErrorResult2(val errorCode: String, val errorMsg: String)
