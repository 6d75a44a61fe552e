/*
 * Retrofit service for the backend's v02 POST endpoints, each sending its argument as the request
 * body through the adapter's converters. The paths are relative, so they resolve against the base
 * URL each Retrofit instance is built with. Each method returns an unsent Call for the caller to
 * enqueue.
 */
package app.dashboard2;

import app.api.AuthResponse;
import app.api.DashboardDataResponse;
import app.api.DataListResponse;
import app.api.DeviceNotificationRequest;
import app.api.DeviceResponse;
import app.api.SsoRequest;
import app.api.TokensRequest;
import app.api.UserRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SyncApi {
    @POST("v02/sync-user-data")
    Call<DashboardDataResponse> syncUserData(@Body UserRequest userRequest);

    @POST("v02/register-user-device")
    Call<DeviceResponse> registerUserDevice(@Body DeviceNotificationRequest userRequest);

    @POST("v02/refresh-tokens")
    Call<DataListResponse> refreshTokens(@Body TokensRequest tokenRequest);
    @POST("v02/activate-cards-with-token")
    Call<AuthResponse> activateCardsWithToken(@Body SsoRequest ssoRequest);



}
