package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** What a card asks its holder to do: links to open and texts to show ("card-action-info"). */
public class CardActionInfo {

    @Expose @SerializedName("links") private List<ActionLink> links;
    @Expose @SerializedName("text-items") private List<ActionText> textItems;

    public List<ActionLink> getLinks() { return links; }
    public void setLinks(List<ActionLink> links) { this.links = links; }
    public List<ActionText> getTextItems() { return textItems; }
    public void setTextItems(List<ActionText> textItems) { this.textItems = textItems; }
}
