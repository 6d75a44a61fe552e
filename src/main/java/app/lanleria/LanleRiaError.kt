package app.lanleria

/**
 * Bus event for a failed card-invitation request: the server's status, message and error code, or
 * an empty status with the HTTP code ("ENO01" when no answer came).
 */
class LanleRiaError(val status: String, val errorMessage: String?, val errorCode: String?)
