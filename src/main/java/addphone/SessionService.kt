package addphone

import api.request.RequestHeaders
import api.request.SecureActionRequest
import model.LogoutDataResponse
import model.UnLinkDataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Actions of a signed-in user that need a one-time code (unlink a card or device, change a
 * credential): authenticate has the code sent and returns the auth-token that verify-user then
 * completes. logout unlinks this device.
 */
internal interface SessionService {
    @POST("v02/authenticate")
    fun authenticate(@Body request: SecureActionRequest): Call<UnLinkDataResponse>

    @POST("v02/logout")
    fun logout(@Body request: RequestHeaders): Call<LogoutDataResponse>
}
