/*
 * Builds the body of an organisation search the same way GetOrganizationRequest does. Builder
 * gathers the filters, the paging, the sort order and an optional SearchCriteria, and build passes
 * them to the private constructor. The constructor hands the caller's ids, language, flow and the
 * app-details switch to OrganizationRequestBase. Gson then writes every field under its hyphenated
 * key, with the criteria as a nested object.
 */
package organization;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.prefs.SecurePreferences;

/** Body of v02/organizations: a keyword and filters (or criteria), a page, and the sort order. */
public class SearchOrganizationsRequest extends OrganizationRequestBase {
    @Expose @SerializedName("keyword") private final String keyword;
    @Expose @SerializedName("organization-type") private final String organizationType;
    @Expose @SerializedName("city") private final String city;
    @Expose @SerializedName("state") private final String state;
    @Expose @SerializedName("zip-code") private final String zipCode;
    @Expose @SerializedName("address") private final String address;
    @Expose @SerializedName("category") private final String category;
    /**
     * Paging values travel as text, for example page-number "2", so the builder takes strings and
     * does no numeric check.
     */
    @Expose @SerializedName("page-number") private final String pageNumber;
    @Expose @SerializedName("page-size") private final String pageSize;
    @Expose @SerializedName("country") private final String country;
    @Expose @SerializedName("sort-order") private final String sortOrder;
    /**
     * Null when no criteria were set. Otherwise the same SearchCriteria object is held, so changes
     * made to it before serialization still show in the request.
     */
    @Expose @SerializedName("criteria") private final SearchCriteria criteria;

    private SearchOrganizationsRequest(Builder b) {
        // Arguments go in the base's order: context, preferences, userId, sessionId, language,
        // flow, appDetails. Swapping two strings here would put them under the wrong keys.
        super(b.context, b.preferences, b.userId, b.sessionId, b.language, b.flow, b.appDetails);
        keyword = b.keyword;
        organizationType = b.organizationType;
        city = b.city;
        state = b.state;
        zipCode = b.zipCode;
        address = b.address;
        category = b.category;
        pageNumber = b.pageNumber;
        pageSize = b.pageSize;
        country = b.country;
        sortOrder = b.sortOrder;
        criteria = b.criteria;
    }

    public static class Builder {
        private Context context;
        private SecurePreferences preferences;
        private String language, userId, sessionId, keyword, organizationType, city, state, zipCode, address,
                category, pageNumber, pageSize, country, sortOrder, flow;
        private SearchCriteria criteria;
        /**
         * Set only by addAppDetails. Left false, the request goes without the app version and
         * tokens.
         */
        private boolean appDetails;

        public Builder setContext(Context v) { context = v; return this; }
        public Builder setPreferences(SecurePreferences v) { preferences = v; return this; }
        public Builder setLanguage(String v) { language = v; return this; }
        public Builder setUserId(String v) { userId = v; return this; }
        public Builder setSessionId(String v) { sessionId = v; return this; }
        public Builder setKeyword(String v) { keyword = v; return this; }
        public Builder setOrganizationType(String v) { organizationType = v; return this; }
        public Builder setCity(String v) { city = v; return this; }
        public Builder setState(String v) { state = v; return this; }
        public Builder setZipCode(String v) { zipCode = v; return this; }
        public Builder setAddress(String v) { address = v; return this; }
        public Builder setCategory(String v) { category = v; return this; }
        public Builder setPageNumber(String v) { pageNumber = v; return this; }
        public Builder setPageSize(String v) { pageSize = v; return this; }
        public Builder setCountry(String v) { country = v; return this; }
        public Builder setSortOrder(String v) { sortOrder = v; return this; }
        public Builder setCriteria(SearchCriteria v) { criteria = v; return this; }
        public Builder setFlow(String v) { flow = v; return this; }
        /** The device's details (DeviceInfo) go with every request. */
        public Builder addDeviceDetails() { return this; }
        public Builder addAppDetails() { appDetails = true; return this; }
        /**
         * build may be called without any setter; every field then stays null and appDetails stays
         * false.
         */
        public SearchOrganizationsRequest build() { return new SearchOrganizationsRequest(this); }
    }
}
