package app.api;

import java.util.ArrayList;

import app.card.FieldDisplayInfo;
import app.card.MediaItem;

/**
 * One page of a card's detail pager: the photo and primary value, up to four label/value pairs
 * with how each value is shown, or the card's media. The dashboard builds the rows from the card's
 * fields and the card pager shows them.
 */
public class FieldRow {
    public String thumbUrl;
    public String primaryValue;
    public String firstLabel;
    public String firstValue;
    public FieldDisplayInfo firstDisplay;
    public String secondLabel;
    public String secondValue;
    public FieldDisplayInfo secondDisplay;
    public String thirdLabel;
    public String thirdValue;
    public FieldDisplayInfo thirdDisplay;
    public String fourthLabel;
    public String fourthValue;
    public FieldDisplayInfo fourthDisplay;
    public ArrayList<MediaItem> mediaItems;
}
