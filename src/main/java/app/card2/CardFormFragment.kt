/*
 * Holds the behaviour shared by the abstract card form screens: view setup, action bar titles,
 * organisation matching, and card submission through a CardSaver. While AppState reports a save in
 * progress, onViewCreated2 shows a not-editable dialog and onPrepareOptionsMenu disables the next
 * item. The dialog's CardFormCallbacks clears that saving flag on cancel or done. cardHelper must
 * be set before submitCardData runs. onViewCreated2 must have run before showSnackbar, because it
 * assigns the coordinator layout.
 */
package app.card2

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorbedex.dorbedex.AppState
import f5.CardSaver
import io.id123.professionalid.R
import app.card.Support as SupportDetails
import logging.Logger
import app.util.AppUtils
import app.util.AppDialogs as ConfirmDialog
import app.util.ActionCallback as DialogListener
import model.Organization

abstract class CardFormFragment : BaseProgressFragment() {
    /**
     * Must be non-null when submitCardData runs, because the call uses !!.
     */
    var cardHelper: CardSaver? = null
    private var issuedTypeLayout: LinearLayout? = null

    private var dataPrivacyLayout: LinearLayout? = null
    /**
     * Sets what getFlowType reports: true gives "invitation", false gives "search".
     */
    var invitationFlow = false

    /**
     * Assigned in onViewCreated2. showSnackbar needs that assignment to have happened.
     */
    lateinit var mCoordinatorLayout: CoordinatorLayout

    /**
     * view must be non-null, because the first lookup uses !!.
     */
    override fun onViewCreated2(view: View?) {
        super.onViewCreated2(view)

        mCoordinatorLayout = view!!.findViewById(R.id.coordinatorLayout)
        issuedTypeLayout = view.findViewById(R.id.linear_issued_type)
        // The issued-type row is hidden from the start on every form.
        issuedTypeLayout?.setVisibility(View.GONE)
        dataPrivacyLayout = view.findViewById(R.id.linear_data_privacy_commitment)
        showTermsOfUseLink()
        val appState = AppState.getInstance()
        // While a save is running, the options menu is requested so that onPrepareOptionsMenu can
        // disable next. The user is also told that the card cannot be edited.
        if (appState!!.saving) {
            setHasOptionsMenu(true)
            ConfirmDialog(
                getActivity(),
                requireActivity().resources.getString(R.string.edit_card),
                requireActivity().resources.getString(R.string.message_card_is_not_editable),
                requireActivity().resources.getString(android.R.string.ok),
                CardFormCallbacks()
            )
        }
    }

    private fun showTermsOfUseLink() {
        val string = SpannableString(getString(R.string.terms_of_use))
        string.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    R.color.black_color
                )
            ), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
    }


    /**
     * Cancelling or confirming the dialog clears AppState.saving, so later screens and menus stop
     * treating a save as in progress.
     */
    class CardFormCallbacks : DialogListener {
        override fun onResult(
            requestCode: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization
        ) {
        }

        override fun onMessage(input: CharSequence) {}
        override fun onCancel() {
            val appState = AppState.getInstance()
            appState!!.saving = false
        }

        override fun onDone() {
            val appState = AppState.getInstance()
            appState!!.saving = false
        }
    }


    companion object {
        var cachedTitle: String? = null
        /**
         * Holds the last title read back from the action bar by setActionBarTitle.
         */
        private var actionBarTitle: String? = null

        /** A fresh random key for one card-form session. */
        fun createSessionKey(): String = java.util.UUID.randomUUID().toString()
    }

    /**
     * Returns two elements. Index 0 is the organisation's name. Index 1 is the templateId of the
     * item whose cardName equals organizationText ignoring case, or null if no item matches. The
     * loop does not stop early, so the last match wins. For example, items "Staff" and "staff"
     * with text "STAFF" give the second item's templateId.
     */
    fun matchOrganization(
        mOrganization: Organization,
        organizationText: String?
    ): Array<String?> {
        val orgInfo = arrayOfNulls<String>(2)
        orgInfo[0] = mOrganization.name
        for (i in mOrganization.items.indices) {
            if (mOrganization.items[i].cardName.equals(organizationText, true)) {
                orgInfo[1] = mOrganization.items[i].templateId
            }
        }
        return orgInfo
    }

    fun setNextClickListener(v: View.OnClickListener?) {}
    fun submitCardData(
        context: Context?,
        firstName: String?,
        middleName: String?,
        lastName: String?,
        additionalInfo: String?,
        selectedCountry: String?,
        location: String?,
        mainIssuanceType: String?,
        photoData: String?
    ) {
        // This fragment is passed along with the form values to saveCard.
        cardHelper!!.saveCard(
            context, firstName, middleName, lastName, additionalInfo,
            selectedCountry, location, mainIssuanceType, this, photoData
        )
    }

    fun getFlowType(): String {
        return if (invitationFlow) "invitation" else "search"
    }

    /**
     * The context must be an AppCompatActivity with a support action bar.
     */
    fun getActionBarTitle(mContext: Context): String {
        return (mContext as AppCompatActivity).supportActionBar!!.title.toString()
    }

    open fun showSnackbar(mMessage: String, mBackButtonVisible: Boolean) {
        AppUtils.showSnackbarInLayout(mCoordinatorLayout, mMessage, mBackButtonVisible)
    }


    /**
     * The home options use mContext, but the bold title is set through this fragment's own
     * activity. Reading the title back into actionBarTitle logs any failure instead of throwing.
     */
    fun setActionBarTitle(mContext: Context, title: String?) {
        (mContext as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (mContext as AppCompatActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)
        val titleText: Spannable = SpannableString(title)
        titleText.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            titleText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.title = titleText
        try {
            actionBarTitle =
                (mContext as AppCompatActivity).supportActionBar!!.title.toString()
        } catch (e: Exception) {
            Logger.b(e)
        }
    }

    fun updateActionBarTitle(mContext: Context, isAddCard: Boolean) {
        try {
            // isAddCard true picks the add-card header, and false picks the edit-card text. Any
            // failure is logged.
            setActionBarTitle(
                mContext,
                if (isAddCard) mContext.resources.getString(R.string.add_card_header) else mContext.resources.getString(
                    R.string.edit_card
                )
            )
        } catch (e: Exception) {
            Logger.b(e)
        }
    }

    /**
     * super is not called. The only change is disabling next_menu_item, and only while saving and
     * only when the menu contains that item.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val appState = AppState.getInstance()
        if (appState!!.saving && menu.findItem(R.id.next_menu_item) != null) {
            menu.findItem(R.id.next_menu_item).isEnabled = false
        }
    }

    fun showIssuanceTypeLabel(issuanceType: String, showLabel: Boolean) {
        try {
            if (issuanceType.equals("self-issued", true)) {
                getString(R.string.this_card_is)
                getString(R.string.self_issued)
            }
        } catch (e: Exception) {
            Logger.b(e)
        }
    }

    open fun processCardInfo(supportDetails: SupportDetails?) {
        if (supportDetails != null &&
            AppUtils.isNullOrEmpty(
                supportDetails.email
            ) && AppUtils.isNullOrEmpty(
                supportDetails.message
            )
        ) {
            AppUtils.isNullOrEmpty(supportDetails.phone)
        }
    }


}
