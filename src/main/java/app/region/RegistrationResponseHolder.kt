package app.region

import app.region.api.RegistrationEmailsResponse

/**
 * Wraps a RegistrationEmailsResponse in its own type so it can be passed alone.
 */
class RegistrationResponseHolder(val registrationResponseBody: RegistrationEmailsResponse)
