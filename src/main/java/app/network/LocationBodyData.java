/*
 * Value class for a latitude and longitude pair, which Gson writes under those two keys. Equality
 * and hashing both work from the same float comparison, so equal objects always hash alike.
 */
package app.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class LocationBodyData {
    @Expose
    @SerializedName("latitude")
    private float latitude;
    @Expose
    @SerializedName("longitude")
    private float longitude;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationBodyData)) {
            return false;
        }
        LocationBodyData that = (LocationBodyData) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(latitude, that.latitude) != 0) {
            return false;
        }
        return Float.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same bit patterns that Float.compare relies on, so the hash agrees with equals.
        return 31 * Float.floatToIntBits(latitude) + Float.floatToIntBits(longitude);
    }

    @Override
    public String toString() {
        return "LocationBodyData(latitude=" + latitude + ", longitude=" + longitude + ")";
    }
}
