package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A card's time-based one-time code: when enabled, its QR shows the code made from settings. */
public class TotpConfig {

    @Expose @SerializedName("enabled") private boolean enabled;
    @Expose @SerializedName("settings") private TotpDetails settings;

    public boolean isEnabled() { return enabled; }
    public TotpDetails getSettings() { return settings; }
}
