/*
 * Serves dashboard data to the UI as LiveData objects that fetch lazily. Each public function puts
 * a fresh Job in the shared job field and returns a new LiveData subclass. Only when that LiveData
 * gets its first active observer does onActive launch an IO coroutine, under whatever Job the
 * field holds at that moment. The coroutine calls the API, wraps the body, HTTP code and message
 * into a result, posts it and completes the Job. The credentials request instead builds its own
 * OkHttp and Retrofit client and delivers through an asynchronous Retrofit callback.
 */
package app.dashboard.repository

import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.OkHttpClient.Builder
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import app.util.LockType
import app.util.ResponseBodyConverterFactory
import app.util.TlsSocketFactory
import app.util.TrustManagerProvider.getSystemTrustManager

import model.LockData
import model.LocksResult
import model.PlaceData
import model.PlacesResult
import model.UnlockResult

import app.network.ApiProvider
import app.network.ProximityUnlockBodyData

import app.cache.AuthorizeService

import model.CredentialRequest
import model.CredentialResponse

internal object DashboardRepository {

    /**
     * Parent Job shared by every request. Each public function replaces it without cancelling the
     * previous one, so requests already running keep going. It is read in onActive, not when the
     * LiveData is built: after getPlaces() then getLocksByPlaceId(3), observing the places
     * LiveData launches under the locks Job. Once complete() has been called and its children have
     * finished, a coroutine launched under that Job is cancelled before its body runs. So a
     * LiveData that goes inactive and then active again fetches again only if a public function
     * has set a newer Job in between.
     */
    private var job: CompletableJob? = null

    /** A request that throws (no network, a timeout) is logged, and its LiveData gets no value. */
    private val onFailure = CoroutineExceptionHandler { _, e -> Timber.e(e) }

    //region Fake places and locks data

    private val places = mutableListOf(
        PlaceData(
            name = "Name1",
            address = "address1",
            accessCount = 8,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock4", "desc4", "key4", LockType.NONE, true, false, true, false),
                LockData("Lock4", "desc4", "key4", LockType.NONE, true, false, true, false),
                LockData("Lock4", "desc4", "key4", LockType.NONE, true, false, true, false),
                LockData("Lock4", "desc4", "key4", LockType.NONE, true, false, true, false),
                LockData("Lock4", "desc4", "key4", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name2",
            address = "address2",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name3",
            address = "address3",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name4",
            address = "address4",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name5",
            address = "address5",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name6",
            address = "address6",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        ),
        PlaceData(
            name = "Name7",
            address = "address7",
            accessCount = 4,
            locks = listOf(
                LockData("Lock1", "desc1", "key1", LockType.FINGERPRINT_UNLOCK, false, true, true, false),
                LockData("Lock2", "desc2", "key2", LockType.TAP_UNLOCK, true, true, false, true),
                LockData("Lock3", "desc3", "key3", LockType.PROXIMITY_UNLOCK, false, true, true, true),
                LockData("Lock3", "desc3", "key3", LockType.NONE, true, false, true, false)
            )
        )
    )

    //endregion

    private class PlacesLiveData : MutableLiveData<PlacesResult>() {
        // Fetches on every activation, not once per instance, subject to the state of the shared
        // Job described on the field.
        override fun onActive() {
            super.onActive()
            job?.let {
                // If getPlaces() throws, the exception also cancels the Job this coroutine runs
                // under, and complete() below is never reached.
                CoroutineScope(Dispatchers.IO + it + onFailure).launch {
                    val places = ApiProvider.apiService.getPlaces()
                    // Retrofit gives a null body for a non-2xx response, so a 500 yields an empty
                    // list with code 500; observers must check the code to tell an error from a
                    // place with no data.
                    val placesData = places.body() ?: emptyList()
                    val placesResult = PlacesResult(placesData, places.code(), places.message())
                    // The coroutine runs on an IO thread, so the value is posted to the main
                    // thread rather than set directly.
                    setPlaces(placesResult)
                    // Lets the Job finish once this coroutine ends; any other children launched
                    // under it still run to completion first.
                    it.complete()
                }
            }
        }

        private fun setPlaces(placesResult: PlacesResult) {
            postValue(placesResult)
        }
    }

    /**
     * Same fetch, post and complete flow as the places request, with placeId forwarded unchanged
     * to the API.
     */
    private class LocksByPlaceLiveData(private val placeId: Int) : MutableLiveData<LocksResult>() {
        override fun onActive() {
            super.onActive()
            // The local copy keeps the coroutine completing the Job it was launched under, even if
            // a public function replaces the field while the request is in flight.
            val job = job
            if (job != null) {
                val scope = CoroutineScope(Dispatchers.IO + job + onFailure)
                scope.launch {
                    val locksByPlaceId = ApiProvider.apiService.getLocksByPlaceId(placeId)
                    val locks = locksByPlaceId.body() ?: emptyList()
                    val locksResult = LocksResult(locks, locksByPlaceId.code(), locksByPlaceId.message())
                    setLocks(locksResult)
                    job.complete()
                }
            }
        }

        private fun setLocks(locks: LocksResult) {
            postValue(locks)
        }
    }

    /**
     * A null proximityUnlockBodyData is passed to unlockById as is.
     */
    private class UnlockByIdLiveData(
        private val id: Int,
        private val proximityUnlockBodyData: ProximityUnlockBodyData?
    ) : MutableLiveData<UnlockResult>() {
        override fun onActive() {
            super.onActive()
            val job = job
            if (job != null) {
                val coroutineScope = CoroutineScope(Dispatchers.IO + job + onFailure)
                coroutineScope.launch {
                    val response = ApiProvider.apiService.unlockById(id, proximityUnlockBodyData)
                    Timber.tag("DashboardRepository").d("unlockById: response: %s", response.toString())

                    // With no body, as on an error response, lock_status becomes an empty string,
                    // so the code and message carry the outcome.
                    val unlockResult = UnlockResult((response.body()?.lock_status ?: ""), response.code(), response.message())
                    setUnlockResult(unlockResult)
                    job.complete()
                }
            }
        }

        private fun setUnlockResult(unlockResult: UnlockResult) {
            postValue(unlockResult)
        }
    }

    /**
     * Same flow as the unlock-by-id request, but against unlockProximity with a required body.
     */
    private class ProximityUnlockLiveData(
        private val proximityUnlockBodyData: ProximityUnlockBodyData
    ) : MutableLiveData<UnlockResult>() {
        override fun onActive() {
            super.onActive()
            val job = job
            if (job != null) {
                val coroutineScope = CoroutineScope(Dispatchers.IO + job + onFailure)
                coroutineScope.launch {
                    val response = ApiProvider.apiService.unlockProximity(proximityUnlockBodyData)
                    Timber.tag("DashboardRepository").d("unlockById: response: %s", response.toString())

                    // As above, an empty lock_status stands for a response without a body.
                    val unlockResult = UnlockResult((response.body()?.lock_status ?: ""), response.code(), response.message())
                    setUnlockResult(unlockResult)
                    job.complete()
                }
            }
        }

        private fun setUnlockResult(unlockResult: UnlockResult) {
            postValue(unlockResult)
        }
    }

    /**
     * Unlike the other requests, the result reaches the LiveData through a Retrofit callback, and
     * only a successful credential response is ever set.
     */
    private class UserCredentialsLiveData(
        private val baseUrl: String,
        private val requestBody: CredentialRequest
    ) : MutableLiveData<CredentialResponse>() {

        override fun onActive() {
            super.onActive()
            job?.let {
                // The coroutine only builds the client and enqueues the call. The response arrives
                // later in the callback, which is where the Job is completed.
                val coroutineScope = CoroutineScope(Dispatchers.IO + it)
                coroutineScope.launch {
                    // This default client is kept when the builder below throws, for example when
                    // getSystemTrustManager() returns null and the !! fails. The request then
                    // still goes out, with OkHttp's default redirect handling and without the
                    // logging interceptor.
                    var okHttpClient = OkHttpClient()
                    val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
                        setLevel(HttpLoggingInterceptor.Level.BASIC)
                    }
                    try {
                        // With redirects off, a 3xx response reaches onResponse as is and is not
                        // successful, so it takes the logging branch.
                        okHttpClient = Builder()
                            .followRedirects(false)
                            .addInterceptor(httpLoggingInterceptor)
                            .sslSocketFactory(TlsSocketFactory(), getSystemTrustManager()!!)
                            .build()
                    } catch (ex: Exception) {
                        Timber.e(ex)
                    }

                    // Retrofit tries converter factories in the order they are added, so
                    // ResponseBodyConverterFactory is asked before Gson for each type.
                    // Retrofit.Builder rejects a baseUrl whose path does not end in a slash.
                    val userCredentialsService =
                        Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .client(okHttpClient)
                            .addConverterFactory(ResponseBodyConverterFactory())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(AuthorizeService::class.java)

                    // enqueue returns at once. On Android, Retrofit runs these callbacks on the
                    // main thread, which is why setUserCredentials can assign value directly.
                    userCredentialsService.fetchAuthorizeCredentials(requestBody)
                        .enqueue(object : Callback<CredentialResponse?> {
                            override fun onResponse(
                                call: Call<CredentialResponse?>,
                                response: Response<CredentialResponse?>,
                            ) {
                                // All three checks must pass. A 200 whose body has status
                                // "SUCCESS" is set, but a 200 with status "failed" or a 401 is
                                // only logged, and the LiveData keeps no value.
                                if (response.body() != null && response.isSuccessful
                                    && response.body()!!.status.equals("success", ignoreCase = true)
                                ) {
                                    setUserCredentials(response.body()!!)
                                } else {
                                    Timber.tag("DashboardRepository").d("getUserCredentials: response: %s", response.body().toString())
                                }
                                // Completed on both the success and the logged branch, so the Job
                                // finishes whatever the response was.
                                it.complete()
                            }

                            override fun onFailure(call: Call<CredentialResponse?>, t: Throwable) {
                                // Handle the error case
                                Timber.tag("DashboardRepository").e("getUserCredentials: onFailure: %s", t.message)
                                // Transport failures such as no network also complete the Job, but
                                // leave the LiveData without a value.
                                it.complete()
                            }
                        })
                }
            }
        }

        private fun setUserCredentials(credentialResponse: CredentialResponse) {
            value = credentialResponse
        }
    }

    /**
     * Installs a new Job. The request starts only when the returned LiveData is observed, so
     * observe it before calling another function here.
     */
    fun getLocksByPlaceId(id: Int): MutableLiveData<LocksResult> {
        job = Job()
        return LocksByPlaceLiveData(id)
    }

    /**
     * Same pattern: a new Job now, and the fetch runs on first observation.
     */
    fun getPlaces(): MutableLiveData<PlacesResult> {
        job = Job()
        return PlacesLiveData()
    }

    /**
     * Same pattern. baseUrl is used to build a separate Retrofit client for this one request.
     */
    fun getUserCredentials(baseUrl: String, requestBody: CredentialRequest): MutableLiveData<CredentialResponse> {
        job = Job()
        return UserCredentialsLiveData(baseUrl, requestBody)
    }

    /**
     * Same pattern for a proximity unlock.
     */
    fun proximityUnlock(proximityUnlockBodyData: ProximityUnlockBodyData): MutableLiveData<UnlockResult> {
        job = Job()
        return ProximityUnlockLiveData(proximityUnlockBodyData)
    }

    /**
     * Same pattern. The optional body is forwarded with the id.
     */
    fun unlockById(id: Int, proximityUnlockBodyData: ProximityUnlockBodyData?): MutableLiveData<UnlockResult> {
        job = Job()
        return UnlockByIdLiveData(id, proximityUnlockBodyData)
    }
}
