package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** An entry of a card's "more" menu: a title and the URL it opens. */
public class MenuLink {

    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("url") private String url;

    public String getTitle() { return title; }
    public String getUrl() { return url; }
}
