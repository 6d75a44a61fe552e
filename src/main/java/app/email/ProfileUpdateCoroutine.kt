package app.email

import app.profile.ProfileDataResult

fun profileUpdateCoroutine(fragmentProfile: ProfileFragment, profileDataResult: ProfileDataResult?)
{
    // The result is passed through as is, including null.
    ProfileFragment.handleCountryUpdate(fragmentProfile, profileDataResult)
}
