/*
 * Retrofit interface with two POST endpoints that send a request object as the body and convert
 * the reply into the matching response type.
 */
package org.ralmeno;

import retrofit2.http.Body;
import retrofit2.http.POST;

import organization.GetOrganizationRequest;
import organization.GetOrganizationResponse;
import organization.SearchOrganizationsRequest;
import organization.SearchOrganizationsResponse;

import retrofit2.Call;

public interface OrganizationApi {
    /**
     * Relative path with no leading slash, so Retrofit appends it to the base URL's path.
     */
    @POST("v02/get-organization")
    Call<GetOrganizationResponse> getOrganization(@Body GetOrganizationRequest request);

    @POST("v02/organizations")
    Call<SearchOrganizationsResponse> searchOrganizations(@Body SearchOrganizationsRequest organizationApiRequest);
}
