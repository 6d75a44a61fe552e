package app.cache

/**
 * The workflow steps (or flags) of the card being issued, as the last issue/check response listed
 * them; the card screens read them to pick the next step.
 */
object ItemCache {
    val items: MutableList<String> = mutableListOf()

    fun clear() = items.clear()

    fun addItems(list: Collection<String>) {
        items.addAll(list)
    }
}
