package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One filled-in field of a card request: the template field's key, its value and kind. */
public class CardField {
    @Expose @SerializedName("key") private String key;
    @Expose @SerializedName("value") private String value;
    @Expose @SerializedName("type") private String type;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
