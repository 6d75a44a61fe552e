package app.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Body of a lock request: where the phone is, for locks that open nearby only. */
public class ProximityUnlockBodyData {
    @Expose @SerializedName("location") private LocationBodyData location;

    public ProximityUnlockBodyData(LocationBodyData location) {
        this.location = location;
    }

    public LocationBodyData getLocation() { return location; }
}
