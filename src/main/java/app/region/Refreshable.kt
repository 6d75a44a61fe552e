package app.region

/**
 * Told by a region or session screen when its work is done: refresh() after a successful login,
 * dismiss() when the screen goes away without one.
 */
interface Refreshable {
    fun refresh()

    fun dismiss() {}
}
