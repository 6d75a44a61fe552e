/*
 * Gson fills this from the answer's JSON, mapping the hyphenated error keys through
 * @SerializedName; fields missing from the answer stay null.
 */
package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Answer of v02/select-region: the regions where the identifiers are registered. */
public class RegistrationEmailsResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    /**
     * Each RegionData lists the registered users themselves, not the per-region counts of
     * get-region-meta.
     */
    @Expose @SerializedName("regions") private List<RegionData> regions;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public List<RegionData> getRegions() { return regions; }
}
