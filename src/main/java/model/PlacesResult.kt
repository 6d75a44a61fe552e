package model

/** The places request's outcome: the list (empty on failure) with the HTTP code and message. */
data class PlacesResult(val places: List<PlaceData>, val code: Int, val message: String)
