package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A user registered in a region: the e-mail and the date of registration (ISO, UTC). */
public class UserData {
    @Expose @SerializedName("email") private String email;
    @Expose @SerializedName("date") private String date;

    public String getEmail() { return email; }
    public String getDate() { return date; }
}
