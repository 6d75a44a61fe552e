/*
 * Wraps the offline card template read from JSON and hands it out through one getter.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class OfflineCardDesign {
    @Expose
    @SerializedName("offline-card-template")
    private OfflineCardTemplate template;

    public final OfflineCardTemplate getTemplate() {
        return this.template;
    }
}
