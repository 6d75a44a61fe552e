/*
 * Each page is a full-size, centred TextView built in code. Binding sets the string resource at
 * the page's position from a fixed array, and the item count is that array's length. Adding a
 * slide therefore only means adding its string id.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.id123.professionalid.R

/**
 * The three slides of the data-privacy screen: the commitment, the policy text and the pointer to
 * the full policy, one text page each.
 */
class PrivacySlideAdapter(private val context: Context) : RecyclerView.Adapter<PrivacySlideAdapter.SlideHolder>() {

    /**
     * The order of this array is the order of the pages.
     */
    private val slides = intArrayOf(
        R.string.data_privacy_commitment,
        R.string.privacy_policy_native_content,
        R.string.read_our_full_privacy_policy
    )

    class SlideHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideHolder {
        val text = TextView(context)
        text.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        text.gravity = Gravity.CENTER
        // 24 dp in pixels, so a density-3 screen gets 72 px of padding.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        return SlideHolder(text)
    }

    override fun onBindViewHolder(holder: SlideHolder, position: Int) {
        holder.text.setText(slides[position])
    }

    override fun getItemCount(): Int = slides.size
}
