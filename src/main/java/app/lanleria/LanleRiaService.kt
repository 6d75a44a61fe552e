package app.lanleria

import app.lanleria.api.LanleRiaDataResponse
import app.lanleria.api.LanleRiaRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Card invitations (https://api-global.service.example/api/): those sent to the user's addresses,
 * and, with a card type, a new one asked for from the organisation of that template.
 */
interface LanleRiaService {
    @POST("v02/get-lanle-ria")
    fun getLanleRia(@Body request: LanleRiaRequest): Call<LanleRiaDataResponse>?
}
