package app.profile

import app.profile.api.ProfileUpdateDataResponse
import app.profile.api.ProfileUpdateRequest
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** Updates the signed-in user's profile; the "json" part is the request, "photo" an optional new photo. */
interface ProfileUpdateService {
    @Multipart
    @POST("v02/update-user")
    fun updateUser(@Part("json") request: ProfileUpdateRequest?, @Part photo: MultipartBody.Part?): Call<ProfileUpdateDataResponse>?
}
