/*
 * Shows the invite-only card screen. createContentView wires the views, fills the error text from
 * the arguments, builds the pending-invitation sentence and sets a bold action-bar title. onResume
 * rebuilds the sentence, so a count changed elsewhere shows when the user comes back. The context
 * field is set in onAttach and cleared in onDetach, and the sentence code dereferences it.
 */
package app.card2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.prefs.SecurePreferences
import app.util.AppUtils
import com.dorbedex.dorbedex.DashboardNativeActivity
import io.id123.professionalid.R

/**
 * Shows the error message and organization name passed in arguments, plus the pending-invitation
 * count from SecurePreferences. The "view invitations" button opens LanleRiaFragment.
 */
class InviteOnlyCardFragment : BaseProgressFragment(), View.OnClickListener {
    /**
     * Set in onAttach, which runs before createContentView, so the text code can dereference it
     * while the fragment is attached.
     */
    private var context: Context? = null
    private lateinit var errorMessageText: TextView
    /**
     * Initialized only when the host is a DashboardNativeActivity; reading it under any other host
     * would throw.
     */
    private lateinit var mRelToolLayout: RelativeLayout
    private var invitationText: TextView? = null
    private var viewInvitationsButton: TextView? = null
    private lateinit var openInvitationLayout: LinearLayout
    private lateinit var preferences: SecurePreferences
    private var organizationName: String? = ""
    /**
     * The count is kept as text, for example "3", so it can be compared with "0" and "1" and
     * joined into the sentence.
     */
    private var invitationCount = ""
    override fun createContentView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater!!.inflate(R.layout.fragment_invite_only_card, parent, false)
        errorMessageText = view.findViewById(R.id.text_view_error_msg)
        openInvitationLayout = view.findViewById(R.id.layout_open_invitation)
        invitationText = view.findViewById(R.id.tv_invitation_text)
        viewInvitationsButton = view.findViewById(R.id.btn_view_invitations)
        viewInvitationsButton?.setOnClickListener(this)
        // Only this host's top header is hidden; other hosts keep theirs.
        if (activity is DashboardNativeActivity) {
            mRelToolLayout = requireActivity().findViewById(R.id.linear_top_header)
            mRelToolLayout.visibility = View.GONE
        }
        preferences = SecurePreferences()
        // Order matters: preferences must be assigned before updateInvitationText reads the count.
        loadErrorAndOrganization()
        updateInvitationText()
        setupActionBar()
        setHasOptionsMenu(true)
        return view
    }

    private fun loadErrorAndOrganization() {
        // Without arguments the views keep their layout text. A missing key yields null, which
        // shows as empty text.
        if (arguments != null) {
            errorMessageText.text = requireArguments().getString("ERROR_MESSAGE")
            organizationName = requireArguments().getString("ORGANIZATION_NAME")
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateInvitationText() {
        invitationCount = preferences.getInt(context, "NEW_CARD_INVITATION_COUNT").toString()
        // A count of 0 uses the plural text and hides the button. A count of 1 uses the singular
        // text and 3 uses the plural, and the button is shown in both cases.
        if (invitationCount.equals("0", true)) {
            invitationText!!.text = context!!.resources.getString(R.string.you_have) + " " + invitationCount + " " + context!!.resources.getString(R.string.pending_invitations_2_line_text)
            viewInvitationsButton!!.visibility = View.GONE
        } else {
            invitationText!!.text = if (invitationCount.equals("1", true)) context!!.resources.getString(R.string.you_have) + " " + invitationCount + " " + context!!.resources.getString(R.string.pending_invitation_2_line_text) else context!!.resources.getString(R.string.you_have) + " " + invitationCount + " " + context!!.resources.getString(R.string.pending_invitations_2_line_text)
            viewInvitationsButton!!.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu, so none of them show while this fragment is
        // displayed.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setupActionBar() {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setHomeButtonEnabled(true)
        // The span runs from 0 to the title's length, so the whole title is bold. The !! below
        // throws if the host has no support action bar.
        val sb: Spannable = SpannableString(getString(R.string.add_card_header))
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.title = sb
    }

    fun openInvitationList() {
        AppUtils.replaceFragment(
            LanleRiaFragment(),
            activity,
            LanleRiaFragment.getTag(),
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_view_invitations -> openInvitationList()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stored count on every resume, so the sentence and the button match the
        // current value.
        updateInvitationText()
    }

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        var TAG = "InviteOnlyCard"
    }
}
