package app.account;

import auth2.AuthenticateDataResponse;
import auth2.AuthenticateUserData;
import auth2.AutoRegisterData;
import auth2.AutoRegisterDataResponse;
import auth2.CheckUserData;
import auth2.CheckUserResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit endpoints, resolved against the base URL given to the Retrofit builder. Both
 * authenticate methods post to the same path: one sends a JSON body, the other a multipart
 * request.
 */
public interface AccountApi {
    /**
     * API for user authentication.
     *
     * @param authData User authentication information.
     * @return User authentication information
     */
    @POST("v02/authenticate-user")
    Call<AuthenticateDataResponse> authenticateUser(@Body AuthenticateUserData authData);

    /**
     * API for user authentication with a photo.
     *
     * @param authData User authentication information
     * @param file     Photo part
     * @return User authentication information
     */
    @Multipart
    @POST("v02/authenticate-user")
    Call<AuthenticateDataResponse> authenticateUserMultipart(@Part("json") AuthenticateUserData authData, @Part MultipartBody.Part file);

    /**
     * API for user registration.
     *
     * @param authData Registration data.
     * @return Registration response.
     */
    @POST("v02/auto-register")
    Call<AutoRegisterDataResponse> autoRegister(@Body AutoRegisterData authData);

    /**
     * API to check the user data
     *
     * @param data check user data
     * @return CheckUserResponse
     */
    @POST("v02/check-user")
    Call<CheckUserResponse> checkUser(@Body CheckUserData data);
}
