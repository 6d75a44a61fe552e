package app.cache

/** The workflow steps of the card being issued, as the last issue-card reply listed them. */
object ItemCache {
    @get:JvmName("itemList")
    val items: MutableList<String> = ArrayList()

    fun getItems(): MutableList<String> = items

    fun clear() = items.clear()

    fun addItems(steps: Collection<String>?) {
        if (steps != null) items.addAll(steps)
    }
}
