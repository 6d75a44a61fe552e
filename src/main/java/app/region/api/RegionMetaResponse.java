/*
 * Gson fills these fields from the v02/get-region-meta JSON, matching the hyphenated keys through
 * @SerializedName. A key absent from the answer leaves its field null, and each getter returns its
 * field as stored.
 */
package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Answer of v02/get-region-meta: per region, the accounts and cards of the asked identifiers. */
public class RegionMetaResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("regions") private List<RegionMeta> regions;
    /**
     * Boxed, so a missing count reads as null rather than 0.
     */
    @Expose @SerializedName("total-found") private Integer totalFound;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public List<RegionMeta> getRegions() { return regions; }
    public Integer getTotalFound() { return totalFound; }
}
