/*
 * Event carrying a single-organization lookup response to EventBus subscribers once the lookup
 * reports success.
 */
package org.ralmeno;

import organization.GetOrganizationResponse;

public class OrganizationEvent {
    private GetOrganizationResponse response;

    public OrganizationEvent(GetOrganizationResponse response) {
        this.response = response;
    }

    public GetOrganizationResponse getResponse() {
        return response;
    }
}
