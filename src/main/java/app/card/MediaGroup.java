/*
 * Gson fills the single list from a card's "media" JSON; both getters hand out that same list
 * object, not a copy.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The media files attached to a card. */
public class MediaGroup {

    /**
     * Starts empty, so a media group whose JSON has no "items" key yields an empty list instead of
     * null.
     */
    @Expose @SerializedName("items") private ArrayList<MediaItem> items = new ArrayList<>();

    public ArrayList<MediaItem> getItems() { return items; }
    public ArrayList<MediaItem> getMediaList() { return items; }
}
