/*
 * A RecyclerView adapter that shows one row per Region name and reports taps to an
 * OnRegionClickListener by position. Binding stores the row index as text in the row's tag, and
 * the click handler parses it back and passes it on.
 */
package app.region

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.region.api.Region

import io.id123.professionalid.R

class RegionAdapter(
    private val context: Context,
    regions: ArrayList<Region>?,
    private val listener: OnRegionClickListener
) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {
    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
     */
    private val regions: ArrayList<Region> = regions ?: ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnRegionClickListener {
        fun onRegionClick(position: Int)
    }

    // The row position is stored as a string tag on the clicked view
    private fun onItemClick(view: View) {
        // The tag holds the index from the latest bind. A recycled row rebound at index 3 carries
        // "3", so it reports its current position.
        val position = Integer.parseInt(view.tag as String)
        listener.onRegionClick(position)
    }

    override fun getItemCount(): Int {
        return regions.size
    }

    /**
     * The tag, description and listener are reset on every bind because views are reused across
     * positions.
     */
    override fun onBindViewHolder(viewHolder: RegionViewHolder, i: Int) {
        viewHolder.regionNameView.text = regions[i].name
        viewHolder.rootLayout.tag = i.toString() + ""
        // Screen readers announce the region name followed by Button, for example "North Button".
        viewHolder.rootLayout.contentDescription = regions[i].name + " Button"
        viewHolder.rootLayout.setOnClickListener { view -> onItemClick(view) }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RegionViewHolder {
        val itemView = inflater.inflate(R.layout.item_region, null, false)
        return RegionViewHolder(itemView)
    }

    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val regionNameView: TextView = itemView.findViewById(R.id.tv_card_name)
        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
    }
}
