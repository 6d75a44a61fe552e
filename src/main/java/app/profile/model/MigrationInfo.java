package app.profile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A migration of the user's account to another region: its key (the entry in the stored
 * "MIGRATED_INFO" map) and the region. Screens read the entry as details or entry.
 */
public class MigrationInfo {
    @Expose @SerializedName("migration") private Details details;

    public MigrationInfo(Details details) {
        this.details = details;
    }

    public Details getDetails() { return details; }
    public Details getEntry() { return details; }

    public static class Details {
        @Expose @SerializedName("key") private String key;
        @Expose @SerializedName("region") private String region;

        public Details(String key, String region) {
            this.key = key;
            this.region = region;
        }

        public String getKey() { return key; }
        public String getRegion() { return region; }
    }
}
