/*
 * Event carrying a successful organization search response to EventBus subscribers; getData and
 * getResponse return the same value.
 */
package org.ralmeno;

import organization.SearchOrganizationsResponse;

public class OrganizationSearchEvent {
    private SearchOrganizationsResponse response;

     /**
      * Package-private, so only code in org.ralmeno can create it.
      */
     OrganizationSearchEvent(SearchOrganizationsResponse response) {
        this.response = response;
    }

    public SearchOrganizationsResponse getData() {
        return getResponse();
    }

    public SearchOrganizationsResponse getResponse() {
        return response;
    }
}
