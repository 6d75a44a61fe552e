/*
 * Lets RecyclerView rows be reordered by long-press drag, up or down only, and forwards each
 * step's from and to adapter positions to the listener; swiping is disabled, so onSwiped never
 * receives anything.
 */
package app.util

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemMoveCallback(
    private val listener: ItemMoveListener,
) : ItemTouchHelper.Callback() {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean {
        listener.onItemMoved(
            viewHolder.adapterPosition, target.adapterPosition)
        // Returning true accepts the move, so the next drag step starts from the target position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }
}
