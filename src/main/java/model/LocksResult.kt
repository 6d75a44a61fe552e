package model

/** The locks-of-a-place request's outcome: the list (empty on failure) with the HTTP code and message. */
data class LocksResult(val locks: List<LockData>, val code: Int, val message: String)
