/*
 * Describes how a form field is displayed: a display type, link text and value read from JSON.
 * Each starts empty, so a missing key leaves an empty string rather than null.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class FieldDisplayInfo {
    @Expose
    @SerializedName("display-type")
    private String displayType = "";
    @Expose
    @SerializedName("link-text")
    private String linkText = "";
    @Expose
    @SerializedName("value")
    private String value = "";

    public final String getDisplayType() {
        return this.displayType;
    }

    public final String getLinkText() {
        return this.linkText;
    }

    public final String getValue() {
        return this.value;
    }
}
