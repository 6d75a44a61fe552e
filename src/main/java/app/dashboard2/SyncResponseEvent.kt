/*
 * Event pairing a dashboard data response with its region.
 */
package app.dashboard2

import app.api.DashboardDataResponse

data class SyncResponseEvent (
	val dashboardDataResponse: DashboardDataResponse? = null,
	val region: String = ""
)
