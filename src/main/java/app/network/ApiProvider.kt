/*
 * Holds one Retrofit client for the lock service, created lazily the first time apiService is used
 * and then reused. Its base URL is read only once from the application context, so a later change
 * of that URL does not reach an existing client. Converters are tried in the order they were
 * added: ResponseBodyConverterFactory first, then Gson. Each call is a suspend function returning
 * the raw Response, so callers check the HTTP status themselves.
 */
package app.network

import app.util.AppUtils
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider
import com.dorbedex.dorbedex.Id123Application
import model.LockData
import model.PlaceData
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The door-lock service (places, their locks, unlocking) as coroutine calls, against the base URL
 * of the user's region. DashboardApi is the same service as seen from Java.
 */
object ApiProvider {

    interface Service {
        @GET("places")
        suspend fun getPlaces(): Response<List<PlaceData>>

        @GET("locks")
        suspend fun getLocksByPlaceId(@Query("place_id") placeId: Int): Response<List<LockData>>

        @POST("locks/{path1}/unlock")
        suspend fun unlockById(@Path("path1") id: Int, @Body body: ProximityUnlockBodyData?): Response<UnlockResponse>

        @POST("locks")
        suspend fun unlockProximity(@Body body: ProximityUnlockBodyData): Response<UnlockResponse>
    }

    val apiService: Service by lazy {
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .sslSocketFactory(TlsSocketFactory(), TrustManagerProvider.getSystemTrustManager()!!)
            .build()
        Retrofit.Builder()
            .baseUrl(AppUtils.getBaseUrl(Id123Application.context))
            .client(client)
            .addConverterFactory(ResponseBodyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Service::class.java)
    }
}
