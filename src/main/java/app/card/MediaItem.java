package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One media file of a card: its URL (also read as its path), title and description. Handed to the
 * media screen in an intent (Serializable); lists of them are shown sorted by title.
 */
public class MediaItem implements Serializable, Comparable<MediaItem> {

    @Expose @SerializedName("url") private String url;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("details") private String details;

    public String getUrl() { return url; }
    public String getPath() { return url; }
    public String getTitle() { return title; }
    public String getDetails() { return details; }

    @Override
    public int compareTo(MediaItem other) {
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }
}
