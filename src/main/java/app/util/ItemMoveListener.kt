package app.util

/**
 * Told by ItemMoveCallback of each drag step, with the adapter positions moved from and to.
 */
interface ItemMoveListener {
    fun onItemMoved(fromPosition: Int, toPosition: Int)
}
