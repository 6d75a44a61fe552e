package app.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link offered on a card: a title and subtitle shown on the card's action row and the URL it
 * opens (activation, devices, ...). Parcelable as its JSON.
 */
public class ActionLink implements Parcelable {

    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("subtitle") private String subtitle;
    @Expose @SerializedName("url") private String url;

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getUrl() { return url; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<ActionLink> CREATOR = new Creator<ActionLink>() {
        @Override
        public ActionLink createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), ActionLink.class);
        }

        @Override
        public ActionLink[] newArray(int size) {
            return new ActionLink[size];
        }
    };
}
