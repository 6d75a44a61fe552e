package model

/** A lock request's outcome: the lock's status ("" when the answer had none) with the HTTP code and message. */
data class UnlockResult(val lockStatus: String, val code: Int, val message: String)
