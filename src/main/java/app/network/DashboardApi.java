package app.network;

import java.util.List;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * unlock and createLock send the same ProximityUnlockBodyData body and share the UnlockResponse
 * response type; only unlock takes a lock id.
 */
public interface DashboardApi {
    @GET("places")
    Object getPlaces(
            Continuation<? super Response<List<Object>>> continuation
    );

    @GET("locks")
    Object getLocks(
            @Query("place_id") int placeId,
            Continuation<? super Response<List<Object>>> continuation
    );

    @POST("locks/{path1}/unlock")
    Object unlock(
            @Path("path1") int lockId,
            @Body ProximityUnlockBodyData body,
            Continuation<? super Response<UnlockResponse>> continuation
    );

    @POST("locks")
    Object createLock(
            @Body ProximityUnlockBodyData body,
            Continuation<? super Response<UnlockResponse>> continuation
    );
}
