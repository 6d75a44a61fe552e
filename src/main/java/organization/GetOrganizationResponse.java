/*
 * Gson fills these fields from the answer. OrganisationRepository treats a status equal to
 * "success", ignoring case, as found; otherwise it posts errorCode and errorMessage.
 */
package organization;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import model.Organization;

/** Answer of v02/get-organization: the organisation with its card templates. */
public class GetOrganizationResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    /**
     * Null when the answer carries no organization.
     */
    @Expose @SerializedName("organization") private Organization organization;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public Organization getOrganization() { return organization; }
}
