package app.card2

import com.dorbedex.dorbedex.AppState

/** Clears the switching flag on the app instance, if there is one. */
object ResetSessionAction : () -> Unit {
    override fun invoke() {
        // Does nothing when the holder returns no instance.
        AppState.holder.getInstance()?.switching = false
    }
}
