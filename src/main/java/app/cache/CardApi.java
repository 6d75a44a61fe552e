/*
 * Declares three multipart POSTs to v02/issue-card. Each sends the IssueCardRequest in a part
 * named "json", and two of them add one more part, which CardSubmitter fills with a "thumb" image.
 */
package app.cache;

import okhttp3.MultipartBody;

import retrofit2.Call;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import model.CardResponse;
import model.IssueCardRequest;

public interface CardApi {
    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> postCard(@Part("json") IssueCardRequest request);

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> postCardWithThumb(@Part("json") IssueCardRequest request, @Part MultipartBody.Part part);

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> postCardUpdate(@Part("json") IssueCardRequest request, @Part MultipartBody.Part part);

}
