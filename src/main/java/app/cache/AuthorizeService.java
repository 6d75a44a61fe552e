/*
 * Retrofit declaration of one POST that sends a CredentialRequest as the request body and returns
 * a CredentialResponse call.
 */
package app.cache;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

import model.CredentialRequest;
import model.CredentialResponse;

public interface AuthorizeService {

    @POST("get-user-authorize-credentials")
    Call<CredentialResponse> fetchAuthorizeCredentials(@Body CredentialRequest card);
}
