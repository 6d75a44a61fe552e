/*
 * Bus event for a successful sync, carrying the parsed dashboard data and the region the request
 * was made for.
 */
package app.dashboard2;

import app.api.DashboardDataResponse;

public class SyncSuccessEvent {
    private DashboardDataResponse response;
    private String origin;

    public SyncSuccessEvent(DashboardDataResponse response, String origin) {
        this.response = response;
        this.origin = origin;
    }

    public DashboardDataResponse getResponse() {
        return response;
    }
    public String getOrigin() {
        return origin;
    }
}
