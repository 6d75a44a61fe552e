package app.region

import app.region.api.RegionMetaResponse

/**
 * Wraps a RegionMetaResponse in its own type so it can be passed alone.
 */
class RegionMetaDataHolder(val regionMetaDataResponse: RegionMetaResponse)
