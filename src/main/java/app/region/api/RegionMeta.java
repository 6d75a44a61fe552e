package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A region with how many of the asked identifiers have an account there, and their cards. */
public class RegionMeta {
    @Expose @SerializedName("abbr") private String abbr;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("domains") private Domains domains;
    @Expose @SerializedName("users") private Integer users;
    @Expose @SerializedName("cards") private Integer cards;

    public String getAbbr() { return abbr; }
    public String getName() { return name; }
    public Domains getDomains() { return domains; }
    public Integer getUsers() { return users; }
    public Integer getCards() { return cards; }
}
