/*
 * Shows a fixed number of circular tab icons and tracks which one is selected. A tap on an
 * unselected icon goes through the view holder's click handler to setSelected, which redraws the
 * old and new items. The same tap then reports the new index to the DashboardListener. Binding
 * only swaps each icon's background by comparing its position with the shared selected index, so
 * redrawing is enough to move the indicator.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CircleImageBinding
import app.util.DashboardListener
import io.id123.professionalid.R

class CircleTabAdapter(
    private val context: Context,
    private val itemCount: Int,
    private var selected: Int, private val iconClickListener: DashboardListener
) : RecyclerView.Adapter<CircleTabAdapter.CircleViewHolder>() {

    private var lastPosition = -1

    /**
     * A changed selection redraws both the old and the new position, so one icon loses the
     * indicator and the other gains it. For example, going from 0 to 2 calls notifyItemChanged(0)
     * and then notifyItemChanged(2). Passing the current index does nothing.
     */
    fun setSelected(position: Int) {
        if (selected != position) {
            val lastSelected = selected
            selected = position
            notifyItemChanged(lastSelected)
            notifyItemChanged(position)
        }
    }

    init {
        // Stable ids come from getItemId, which returns the position, so each icon keeps the same
        // id across redraws.
        this.setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    inner class CircleViewHolder(
        private val holderBinding: CircleImageBinding
    ) :

        RecyclerView.ViewHolder(holderBinding.root) {

        init {
            holderBinding.iconImageView.setOnClickListener {
                onItemClick(it)
            }
        }

        private fun onItemClick(it: View) {
            // adapterPosition is read at tap time, so it reflects the holder's current place in
            // the list. Tapping the icon that is already selected neither redraws nor calls the
            // listener.
            val position = adapterPosition
            if (position != selected) {
                setSelected(position)
                iconClickListener.onIconClicked(position)
            }
        }

        fun bindSelection(position: Int) {
            // The selected position gets the filled circle background and every other position
            // gets the selector drawable. Because of this, rebinding after notifyItemChanged is
            // all that is needed to move the indicator.
            holderBinding.iconImageView.setBackgroundResource(
                if (selected == position) R.drawable.tab_indicator_background_circle else R.drawable.tab_indicator__selector_circular
            )
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CircleViewHolder {
        return CircleViewHolder(
            CircleImageBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                    parent,
                    false
                )
        )
    }

    override fun onBindViewHolder(holder: CircleViewHolder, position: Int) {
        holder.bindSelection(position)
    }

}
