package app.email

import app.profile.ProfileDataResult

fun profileUpdateCoroutine(fragmentProfile: ProfileFragment, profileDataResult: ProfileDataResult?)
{
    // A null result is ignored.
    fragmentProfile.mResponseInBackground(profileDataResult ?: return)
}
