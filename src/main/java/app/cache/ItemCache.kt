package app.cache

/** The flags of the last card-issue answer, which decide the screen shown next. */
object ItemCache {
    val items: MutableList<String> = ArrayList()

    fun clear() = items.clear()

    fun addItems(list: List<String>?) {
        if (list != null) items.addAll(list)
    }
}
