/*
 * Holds the key of a card's one-time code, its shared secret and digit count, as Gson reads it
 * from JSON. It passes between Android components by writing itself into a Parcel as one JSON
 * string, which CREATOR parses back into a new object.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The key of a card's one-time code (TotpDetails "parameters"): the shared secret and the number
 * of digits. Parcelable as its JSON.
 */
public class Parameters implements Parcelable {

    @Expose @SerializedName("secret") private String secret;
    @Expose @SerializedName("digits") private Integer digits;

    public String getSecret() { return secret; }
    public Integer getDigits() { return digits; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes in as one string. Gson leaves null fields out by default, so a
        // missing digits count comes back as null, not zero.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
        @Override
        public Parameters createFromParcel(Parcel in) {
            // This reads back the single string that writeToParcel wrote, so the two must stay in
            // step.
            return new Gson().fromJson(in.readString(), Parameters.class);
        }

        @Override
        public Parameters[] newArray(int size) {
            return new Parameters[size];
        }
    };
}
