package model

/** A place with its door locks; accessCount is how many locks the user may open there. */
data class PlaceData(
    val name: String,
    val address: String,
    val accessCount: Int,
    val locks: List<LockData>
)
