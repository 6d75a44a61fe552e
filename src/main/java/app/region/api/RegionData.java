package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A region in which some of the asked identifiers are registered, with those users. */
public class RegionData {
    @Expose @SerializedName("abbr") private String abbr;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("users") private List<UserData> users;

    public String getAbbr() { return abbr; }
    public String getName() { return name; }
    public List<UserData> getUsers() { return users; }
}
