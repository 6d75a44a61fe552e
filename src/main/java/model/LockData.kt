package model

import app.util.LockType

/** A door lock of a place, as the places/locks service lists it. */
data class LockData(
    val name: String,
    val description: String,
    val key: String,
    val lockType: LockType,
    val isFavorite: Boolean,
    val canUnlock: Boolean,
    val isOnline: Boolean,
    val isLocked: Boolean
)
