/*
 * Lists regions in a RecyclerView. It marks the default region with a check, regions that have a
 * stored user record with an arrow, and all others with a "log in" link. Tapping a row hands the
 * position to RegionSelectionListener. For a region the user already has, the tap first asks for
 * confirmation to switch, and the switch rewrites DEFAULT_REGION in secure preferences. The link
 * under each row either opens settings or also reports the position. Both the row state and the
 * click decisions are read fresh from DashboardDatabase and secure preferences each time, so the
 * adapter itself keeps only the region list.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.region.api.Region
import app.settings.SettingsFragment
import app.email.ProfileFragment
import app.util.AppUtils
import app.util.ConfirmDialog
import app.util.DialogListener
import app.util.FakeStyleTypefaceSpan
import model.Organization
import com.dorbedex.dorbedex.Id123Application
import io.id123.professionalid.R
import java.util.ArrayList

class RegionListAdapter constructor(
    private val mContext: Context,
    list: ArrayList<Region>?,
    private val listener: RegionSelectionListener,
    private var databaseHelperDashBoardInfo: DashboardDatabase,
    private val sharedPreferenceData: SecurePreferences
) : RecyclerView.Adapter<RegionListAdapter.RegionViewHolder>() {

    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of failing.
     */
    private var regions = list ?: arrayListOf()
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)


    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_card_name)
        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
        var selectionIcon: ImageView = itemView.findViewById(R.id.iv_selection)
        val loginText: TextView = itemView.findViewById(R.id.tv_login)
    }

    override fun getItemCount(): Int {
        return regions.size
    }

    @SuppressLint("UseCompatLoadingForDrawables", "StringFormatInvalid")
    override fun onBindViewHolder(viewHolder: RegionViewHolder, @SuppressLint("RecyclerView") position: Int) {
        viewHolder.title.text = regions[position].name
        // The row position is stored as a string tag and parsed back inside the click handler to
        // give the index passed to the listener.
        viewHolder.rootLayout.tag = "" + position
        viewHolder.rootLayout.setOnClickListener { view: View ->
            val tagPosition = (view.tag as String).toInt()
            val dbRegions = databaseHelperDashBoardInfo.getAllUserRegions()
            // A region missing from the user's stored regions goes straight to the listener. A
            // stored region that is not the current default needs confirmation first. Tapping the
            // current default region does nothing.
            if (!dbRegions.contains(regions[position].abbr))
                listener.onRegionSelected(tagPosition)
             else {
                val region = sharedPreferenceData.getString2(mContext, "DEFAULT_REGION")
                if (!region.equals(regions[position].abbr)) {
                    ConfirmDialog(
                        mContext,
                        mContext.resources.getString(R.string.switch_active_region),
                        mContext.resources.getString(
                            R.string.do_you_want_to_switch_to,
                            regions[position].name
                        ),
                        mContext.resources.getString(R.string.yes_continue),
                        mContext.resources.getString(R.string.no_cancel),
                        object : DialogListener {
                            override fun onResult(
                                index: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {
                            }

                            override fun onMessage(input: CharSequence) {
                            }

                            // Confirming makes this region the default and removes CURRENT_REGION
                            // before the listener is told. This means the listener sees the
                            // updated preferences.
                            override fun onCancel() {
                                sharedPreferenceData.putString2(mContext, "DEFAULT_REGION", regions[position].abbr)
                                sharedPreferenceData.remove2(mContext, "CURRENT_REGION")
                                listener.onRegionSelected(tagPosition)
                            }

                            override fun onDone() {
                            }
                        },
                        false
                    )
                }

            }
        }
        val region = sharedPreferenceData.getString2(mContext, "DEFAULT_REGION")
        // The checks run in order: current default region, then a row in iDeeDashboardUserInfo
        // with this region, then everything else. Only the last case shows the "log in" text and
        // clears the icon. Each branch sets the icon and visibility, so a recycled holder does not
        // keep the previous row's state.
        if (region.equals(regions[position].abbr)) {
            applyStyledText(mContext, viewHolder.loginText, mContext.resources.getString(R.string.settings))
            viewHolder.loginText.visibility = View.GONE
            viewHolder.selectionIcon.background = mContext.resources.getDrawable(R.drawable.ic_baseline_check_24)
        }
        else if (databaseHelperDashBoardInfo.recordExists("iDeeDashboardUserInfo", "region", regions[position].abbr)){
            applyStyledText(mContext, viewHolder.loginText, mContext.resources.getString(R.string.settings))
            viewHolder.loginText.visibility = View.GONE
            viewHolder.selectionIcon.background = mContext.resources.getDrawable(R.drawable.ic_next)
            viewHolder.selectionIcon.background.setTint(mContext.resources.getColor(R.color.black_color))
        }
        else {
            applyStyledText(mContext, viewHolder.loginText, mContext.resources.getString(R.string.log_in))
            viewHolder.loginText.visibility = View.VISIBLE
            viewHolder.selectionIcon.background = null
        }

        viewHolder.loginText.setOnClickListener {
            // The action is chosen by comparing the link's displayed text with the settings string
            // set by applyStyledText. Changing either label string changes which branch runs.
            if ((viewHolder.loginText.text.toString() == mContext.resources.getString(R.string.settings))) {
                // With more than one row in iDeeDashboardUserInfo, settings open with this
                // region's abbreviation under the key CURRENT_REGION. With one row or none, the
                // plain settings fragment replaces the current one. In that case the context must
                // be a FragmentActivity for the cast to succeed.
                if(databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 1) {
                    AppUtils.showFragmentWithKey(SettingsFragment(), ProfileFragment.TAG, mContext, Bundle(), "CURRENT_REGION", regions[position].abbr)
                }
                else {
                    AppUtils.replaceFragment(
                        SettingsFragment(),
                        mContext as FragmentActivity,
                        SettingsFragment.getTag()
                    )
                }
            } else {
                listener.onRegionSelected(position)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RegionViewHolder {
        return RegionViewHolder(inflater.inflate(R.layout.item_profile_region, null, false))
    }

    private fun applyStyledText(context: Context, view: TextView, s: String){
        // Clearing the text first drops any spans left from a recycled view before the new
        // spannable is set.
        view.text = ""
        // The font comes from the application instance, which must exist, or the !! throws. The
        // colour, font and underline spans each cover the whole string, from 0 to its length.
        val customRegular: Typeface? = ResourcesCompat.getFont(Id123Application.getInstance()!!, R.font.roboto_regular)
        val spannableRegular = SpannableString(s).apply {
            setSpan(ForegroundColorSpan(context.resources.getColor(R.color.black_color)), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(customRegular?.let { FakeStyleTypefaceSpan("roboto_regular.ttf", it) }, 0, this.length, 0)
            setSpan(UnderlineSpan(), 0, this.length, 0)
            }
        view.text = spannableRegular
    }
    /**
     * The listener receives the adapter position of the region the user chose.
     */
    interface RegionSelectionListener {
        fun onRegionSelected(position: Int)
    }
}
