/*
 * Wraps a successful profile-update reply; profileData returns that same object.
 */
package app.profile

import app.profile.api.ProfileUpdateDataResponse

class ProfileDataResult(val profileDataResponse: ProfileUpdateDataResponse) {
    val profileData get() = profileDataResponse
}
