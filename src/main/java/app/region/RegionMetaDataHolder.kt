package app.region

import app.region.api.RegionMetaDataResponse

/**
 * Wraps a RegionMetaDataResponse in its own type so it can be passed alone.
 */
class RegionMetaDataHolder(val regionMetaDataResponse: RegionMetaDataResponse)
