package app.network;

import java.util.List;

import jh.t_2;

import lh.o_2;
import lh.s_2;

import u3.UnlockResult;

/**
 * unlock and createLock send the same ProximityUnlockBodyData body and share the UnlockResult
 * response type; only unlock takes a lock id.
 */
public interface DashboardApi {
    @lh.f_2("places")
    Object getPlaces(
            df.d_2<? super t_2<List<Object>>> continuation
    );

    @lh.f_2("locks")
    Object getLocks(
            @lh.t_2("place_id") int placeId,
            df.d_2<? super t_2<List<Object>>> continuation
    );

    @o_2("locks/{path1}/unlock")
    Object unlock(
            @s_2("path1") int lockId,
            @lh.a_2 ProximityUnlockBodyData body,
            df.d_2<? super t_2<UnlockResult>> continuation
    );

    @o_2("locks")
    Object createLock(
            @lh.a_2 ProximityUnlockBodyData body,
            df.d_2<? super t_2<UnlockResult>> continuation
    );
}
