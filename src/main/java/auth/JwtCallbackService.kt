/*
 * Sends one identity-request answer and reports back only through the event bus and the optional
 * ProgressListener. requestJwt calls onStart2 and onPrepare before the POST and onFinish on every
 * outcome, so the listener is closed whether or not the URL answers.
 */
package auth

import app.account.EventBus
import app.account.ProgressListener
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import timber.log.Timber

/**
 * Posts the signed answer of an identity request (the JWT and the public key that checks it) to the
 * request's callback URL. The outcome is posted on the bus: JwtResponseHolder when the URL answers
 * with a body, AuthResult otherwise.
 */
class JwtCallbackService {
    private interface Api {
        @POST
        fun send(@Url url: String, @Body body: Map<String, String>): Call<JwtResponse>
    }

    fun requestJwt(callbackUrl: String, publicKey: String, jwt: String, listener: ProgressListener?) {
        listener?.onStart2()
        listener?.onPrepare()
        // Retrofit needs a base URL to build, but the absolute callbackUrl given through @Url
        // replaces it on each call. OkHttp is told not to retry after a connection failure.
        val api = Retrofit.Builder()
            .baseUrl("https://localhost/")
            .client(OkHttpClient.Builder().retryOnConnectionFailure(false).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
        api.send(callbackUrl, mapOf("jwt" to jwt, "public-key" to publicKey)).enqueue(object : Callback<JwtResponse> {
            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {
                listener?.onFinish()
                val body = response.body()
                // A 2xx answer with no body, such as 204, goes to the else branch and becomes an
                // AuthResult with code "204".
                if (response.isSuccessful && body != null) {
                    EventBus.getBus().post(JwtResponseHolder(body))
                } else {
                    val text = response.errorBody()?.string()
                    // For example, a 400 whose body is {"error-code":"E7"} gives "E7". A body that
                    // is not a JSON object, or has no error-code, leaves null here, so the HTTP
                    // code "400" is used.
                    val code = try {
                        JsonParser.parseString(text).asJsonObject.get("error-code")?.asString
                    } catch (e: Exception) {
                        null
                    }
                    EventBus.getBus().post(AuthResult("", if (text.isNullOrEmpty()) response.message() else text, code ?: response.code().toString()))
                }
            }

            // Reached when no answer came, or when a 2xx body could not be converted to
            // JwtResponse.
            override fun onFailure(call: Call<JwtResponse>, error: Throwable) {
                listener?.onFinish()
                Timber.e(error)
                EventBus.getBus().post(AuthResult("", error.message, "ENO01"))
            }
        })
    }
}
