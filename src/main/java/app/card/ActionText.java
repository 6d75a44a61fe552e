package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A message shown on a card's action row; its URL is opened when there is no link. */
public class ActionText {

    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("subtitle") private String subtitle;
    @Expose @SerializedName("url") private String url;

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getUrl() { return url; }
}
