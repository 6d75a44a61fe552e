package app.dashboard2;

import app.api.AuthResponse;
import app.api.DashboardDataResponse;
import app.api.DataListResponse;
import app.api.DeviceNotificationRequest;
import app.api.DeviceResponse;
import app.api.SsoRequest;
import app.api.TokensRequest;
import app.api.UserRequest;

/**
 * Paths are resolved against the base URL of the adapter that creates this service. Each method
 * takes its request object as the body.
 */
public interface SyncApi {
    @lh.o_2("v02/sync-user-data")
    jh.b_2<DashboardDataResponse> syncUserData(@lh.a_2 UserRequest userRequest);

    @lh.o_2("v02/register-user-device")
    jh.b_2<DeviceResponse> registerUserDevice(@lh.a_2 DeviceNotificationRequest userRequest);

    @lh.o_2("v02/refresh-tokens")
    jh.b_2<DataListResponse> refreshTokens(@lh.a_2 TokensRequest tokenRequest);
    @lh.o_2("v02/activate-cards-with-token")
    jh.b_2<AuthResponse> activateCardsWithToken(@lh.a_2 SsoRequest ssoRequest);



}
