/*
 * Carries a RegionsResponse as its own distinct, read-only type.
 */
package app.region

import app.region.api.RegionsResponse

class RegionsDataHolder(val regionsDataResponse: RegionsResponse)
