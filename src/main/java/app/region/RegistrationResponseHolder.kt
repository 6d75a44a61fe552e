package app.region

import app.region.api.RegistrationResponseBody

/**
 * Wraps a RegistrationResponseBody in its own type so it can be passed alone.
 */
class RegistrationResponseHolder(val registrationResponseBody: RegistrationResponseBody)
