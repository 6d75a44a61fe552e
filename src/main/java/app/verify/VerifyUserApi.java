package app.verify;

import app.model.VerifyUserRequest;
import app.model.VerifyUserResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Checks a one-time code (or carries out an action of a checked sign-in), against the base URL of
 * the user's region.
 */
public interface VerifyUserApi {
    @POST("v02/verify-user")
    Call<VerifyUserResponse> verifyUser(@Body VerifyUserRequest request);
}
