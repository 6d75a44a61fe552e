package auth

/** The identity-request screen's callback: the one interface ResponseDetailsAdapter reports to. */
typealias JwtCallback = callbacks.ResponseDetailsCallback
