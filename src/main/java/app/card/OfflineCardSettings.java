/*
 * Groups the offline card design with the list of activation links. getActivationInfo and getLinks
 * return the same list, so a change made through one shows through the other.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class OfflineCardSettings {
    @Expose
    @SerializedName("offline-card-design")
    private OfflineCardDesign design;
    @Expose
    @SerializedName("card-activation-info")
    private List<ActionLink> activationInfo;

    public final List<ActionLink> getActivationInfo() {
        return this.activationInfo;
    }

    public final List<ActionLink> getLinks() {
        return this.activationInfo;
    }

    public final OfflineCardDesign getDesign() {
        return this.design;
    }
}
