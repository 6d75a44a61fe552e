/*
 * Gson fills one page of search results. getOrganisations and getTotalCount are second names for
 * getOrganizations and getTotalFound.
 */
package organization;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import model.Organization;

/** Answer of v02/organizations: one page of the organisations that match, with how many match. */
public class SearchOrganizationsResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    /**
     * Starts as an empty list, so an answer without the organizations key still gives an empty
     * list. A JSON null there replaces it with null.
     */
    @Expose @SerializedName("organizations") private ArrayList<Organization> organizations = new ArrayList<>();
    /**
     * Boxed counts, which are null when the answer leaves them out.
     */
    @Expose @SerializedName("total-found") private Integer totalFound;
    @Expose @SerializedName("page-number") private Integer pageNumber;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public ArrayList<Organization> getOrganizations() { return organizations; }
    public ArrayList<Organization> getOrganisations() { return organizations; }
    public Integer getTotalFound() { return totalFound; }
    public Integer getTotalCount() { return totalFound; }
    public Integer getPageNumber() { return pageNumber; }
}
