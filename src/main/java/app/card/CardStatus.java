/*
 * Holds the status label a card can show: whether to apply it, its background and label colors,
 * its text and an under-review flag, all read from JSON. Each of the first four values has two
 * getters with different names; for example, isEnabled and isApplyStatus both return applyStatus.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CardStatus {
    @Expose
    @SerializedName("apply-status")
    private boolean applyStatus;
    /**
     * Typed Object, so Gson keeps whatever JSON value arrives, such as a string or a number, in
     * its generic form.
     */
    @Expose
    @SerializedName("status-bg-color")
    private Object statusBgColor;
    @Expose
    @SerializedName("status-label-color")
    private Object statusLabelColor;
    @Expose
    @SerializedName("status-text")
    private String statusText = "";
    /**
     * Boxed, so isUnderReview returns null when the key is missing.
     */
    @Expose
    @SerializedName("under-review")
    private Boolean underReview;

    public final boolean isApplyStatus() {
        return this.applyStatus;
    }

    public final Object getStatusBgColor() {
        return this.statusBgColor;
    }

    public final Object getStatusLabelColor() {
        return this.statusLabelColor;
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final boolean isEnabled() {
        return this.applyStatus;
    }

    public final Object getBgColor() {
        return this.statusBgColor;
    }

    public final Object getTextColor() {
        return this.statusLabelColor;
    }

    public final String getText() {
        return this.statusText;
    }

    public final Boolean isUnderReview() {
        return this.underReview;
    }
}
