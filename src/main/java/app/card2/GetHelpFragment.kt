/*
 * Shows a help screen listing support contacts passed in the fragment arguments, split into an ID
 * card section and a door lock section. createContentView sets the order: inflate the binding,
 * wire click listeners and find the activity toolbar, set a bold toolbar title, read the
 * arguments, then bind each contact into the section its ref selects. The ID section starts
 * expanded and the door section collapsed, and onClick toggles either one by flipping its flag and
 * swapping its details, separator and icon. Each step catches and logs its own exceptions, so a
 * missing contact list leaves nothing bound instead of crashing the screen.
 */
package app.card2

import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.card.CardType
import app.card.Support as SupportDetails
import app.databinding.HelpContactInfoBinding
import app.util.AppUtils2
import com.dorbedex.dorbedex.BaseActivity as BaseActivity2
import io.id123.professionalid.R
import logging.Logger

/**
 * Acts as its own click listener for both section headers and both expand icons, so onClick must
 * tell them apart by view id.
 */
class GetHelpFragment : BaseProgressFragment(), View.OnClickListener {

    /**
     * Null until readArguments succeeds; bindContacts treats null and empty the same and binds
     * nothing.
     */
    private var contacts: ArrayList<SupportDetails>? = null
    /**
     * True to match bindContacts, which leaves the ID details visible and sets the collapse icon.
     */
    private var isFirstSectionExpanded = true
    /**
     * False because bindContacts hides clDoorSupportDetails, so the first tap on the door header
     * expands it.
     */
    private var isSecondSectionExpanded = false
    /**
     * Found in the activity's view tree by onViewCreated2; setupToolbar reads it, so that call
     * must come first or the lateinit access throws.
     */
    private lateinit var toolbar: Toolbar

    private lateinit var binding: HelpContactInfoBinding
    private var supportModel: SupportDetails? = null
    /**
     * These start as empty strings but become null when readArguments finds no value under the
     * key, since Bundle.getString returns null for a missing key.
     */
    private var institutionName: String? = ""
    private var cardFeedbackUrl: String? = ""
    /**
     * Holds the activity's previous action bar title as text; a null title becomes the string
     * "null" through the template.
     */
    private var actionBarInfo: String? = ""
    private var baseRotation = 0f

    /**
     * Built on first access, so binding must already be inflated; it captures baseRotation at that
     * moment and turns the ID expand icon from there by 180 degrees over 300 ms.
     */
    private val rotationAnimator by lazy {
        ObjectAnimator.ofFloat(binding.expandIdSupportIcon, "rotation", baseRotation, baseRotation + 180).setDuration(
            300
        )
    }

    /**
     * The list is read last: when CONTACT_MODEL is missing the !! throws, the catch logs it, the
     * three earlier fields keep what they read, and contacts stays null.
     */
    private fun readArguments() {
        try {
            if (arguments != null) {
                supportModel = requireArguments().getParcelable("SUPPORT_MODEL")
                institutionName = requireArguments().getString("INSTITUTION_NAME")
                cardFeedbackUrl = requireArguments().getString("CARD_FEED_BACK_URL")

                // API 33 added the typed getParcelableArrayList overload taking a class; older
                // releases use the untyped one.
                contacts = if (Build.VERSION.SDK_INT >= 33) {
                    requireArguments().getParcelableArrayList("CONTACT_MODEL", SupportDetails::class.java)!!
                } else {
                    requireArguments().getParcelableArrayList<SupportDetails>("CONTACT_MODEL")!!
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.e(e)
        }
    }

    companion object {
        /**
         * Mutable tag used for Logger calls in this class; JvmField exposes it to Java as a plain
         * static field without a getter.
         */
        @JvmField
        var heading = "Get Help Heading"
    }

    /**
     * Resets the door section to collapsed before binding, then routes each contact by ref: only a
     * match with the DOOR_LOCK value goes to the door section, anything else to the ID section.
     * Several contacts of one kind write into the same views, so the last one in the list wins.
     */
    private fun bindContacts() {
        try {
            binding.clDoorSupportDetails?.visibility = View.GONE
            binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_collapse)
            if (contacts != null && !contacts!!.isEmpty()) {
                for (k in contacts!!) {
                    if (k.ref == CardType.DOOR_LOCK.value) {
                        bindContactCard(CardType.DOOR_LOCK, k)
                    } else {
                        bindContactCard(CardType.ID_CARD, k)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.tag(heading).e(e)
        }
    }

    /**
     * Branches on index.value rather than the enum itself. For each field, blank text hides both
     * the label and the value view, while present text fills the value view and shows it, plus its
     * icon for email and phone.
     */
    private fun bindContactCard(index: CardType, mContact: SupportDetails) {
        try {
            if (index.value == CardType.ID_CARD.value) {
                if (mContact.message.isNullOrBlank()) {
                    binding.tvIdInstitutionMsg?.visibility = View.GONE
                } else {
                    binding.tvIdInstitutionMsg?.text = mContact.message
                    binding.tvIdInstitutionMsg?.visibility = View.VISIBLE
                }
                if (mContact.name.isNullOrBlank()) {
                    binding.tvIdContactNameTitle?.visibility = View.GONE
                    binding.tvIdContactName?.visibility = View.GONE
                } else {
                    binding.tvIdContactName?.text = mContact.name
                    binding.tvIdContactName?.visibility = View.VISIBLE
                }
                if (mContact.company.isNullOrBlank()) {
                    binding.tvIdCompanyNameTitle?.visibility = View.GONE
                    binding.tvIdContactCompany?.visibility = View.GONE
                } else {
                    binding.tvIdContactCompany?.text = mContact.company
                    binding.tvIdContactCompany?.visibility = View.VISIBLE
                }

                if (mContact.email.isNullOrBlank()) {
                    binding.tvIdSupportEmailTitle?.visibility = View.GONE
                    binding.tvIdSupportEmail?.visibility = View.GONE
                } else {
                    binding.tvIdSupportEmail?.text = mContact.email
                    binding.tvIdSupportEmail?.visibility = View.VISIBLE
                    binding.idSupportEmailIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(binding.tvIdSupportEmail, ContextCompat.getColor(requireContext(), R.color.hyperlink_blue))
                }

                if (mContact.phone.isNullOrBlank()) {
                    binding.tvIdSupportPhoneNoTitle?.visibility = View.GONE
                    binding.tvIdSupportPhoneNo?.visibility = View.GONE
                } else {
                    binding.tvIdSupportPhoneNo?.text = mContact.phone
                    binding.tvIdSupportPhoneNo?.visibility = View.VISIBLE
                    binding.idSupportPhoneIcon?.visibility = View.VISIBLE
                    if (context != null) {
                        AppUtils2.linkifyText(binding.tvIdSupportPhoneNo, resources.getColor(R.color.hyperlink_blue))
                    }
                    // The colour is set directly as well as passed to linkifyText, so the number
                    // shows in hyperlink blue even when the context check skips linkifying.
                    binding.tvIdSupportPhoneNo?.setTextColor(resources.getColor(R.color.hyperlink_blue))
                }

                // Without a title the section header is hidden and the details shown on a plain background
                if (mContact.title.isNullOrBlank()) {
                    binding.tvIdSupportTitle?.visibility = View.GONE
                    binding.clIdSupportHeader?.visibility = View.GONE
                    binding.separatorIdSupport?.visibility = View.GONE
                    binding.separator1?.visibility = View.GONE
                    binding.separator2?.visibility = View.GONE
                    binding.separator3?.visibility = View.GONE
                    binding.clIdSupportDetails?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                } else {
                    binding.tvIdSupportTitle?.visibility = View.VISIBLE
                }
                // Binding an ID-card contact hides separator2, and hides the door layout when the
                // list holds no door-lock contact. The door branch shows separator2 again, so list
                // order decides separator2.
                binding.separator2?.visibility = View.GONE
                // none returns false only when contacts exists and holds a door-lock contact; a
                // null list gives null, which also counts as != false. Example: contacts = [one ID
                // contact] gives none = true, so the door layout is hidden.
                if (contacts?.none { it.ref == CardType.DOOR_LOCK.value } != false) {
                    binding.clDoorSupport?.visibility = View.GONE
                }
            } else if (index.value == CardType.DOOR_LOCK.value) {
                // Shown here, but hidden again by any later ID-card contact or by a blank title
                // below.
                binding.separator2?.visibility = View.VISIBLE
                if (mContact.message.isNullOrBlank()) {
                    binding.tvDoorInstitutionMsg?.visibility = View.GONE
                } else {
                    binding.tvDoorInstitutionMsg?.text = mContact.message
                    binding.tvDoorInstitutionMsg?.visibility = View.VISIBLE
                }
                if (mContact.name.isNullOrBlank()) {
                    binding.tvDoorContactNameTitle?.visibility = View.GONE
                    binding.tvDoorContactName?.visibility = View.GONE
                } else {
                    binding.tvDoorContactName?.text = mContact.name
                    binding.tvDoorContactName?.visibility = View.VISIBLE
                }
                if (mContact.company.isNullOrBlank()) {
                    binding.tvDoorCompanyNameTitle?.visibility = View.GONE
                    binding.tvDoorContactCompany?.visibility = View.GONE
                } else {
                    binding.tvDoorContactCompany?.text = mContact.company
                    binding.tvDoorContactCompany?.visibility = View.VISIBLE
                }

                if (mContact.email.isNullOrBlank()) {
                    binding.tvDoorSupportEmailTitle?.visibility = View.GONE
                    binding.tvDoorSupportEmail?.visibility = View.GONE
                } else {
                    binding.tvDoorSupportEmail?.text = mContact.email
                    binding.tvDoorSupportEmail?.visibility = View.VISIBLE
                    binding.doorSupportEmailIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(
                        binding.tvDoorSupportEmail, resources.getColor(R.color.hyperlink_blue)
                    )
                }

                if (mContact.phone.isNullOrBlank()) {
                    binding.tvDoorSupportPhoneNoTitle?.visibility = View.GONE
                    binding.tvDoorSupportPhoneNo?.visibility = View.GONE
                } else {
                    binding.tvDoorSupportPhoneNo?.text = mContact.phone
                    binding.tvDoorSupportPhoneNo?.visibility = View.VISIBLE
                    binding.doorSupportPhoneIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(
                        binding.tvDoorSupportPhoneNo, resources.getColor(R.color.hyperlink_blue)
                    )
                    binding.tvDoorSupportPhoneNo?.setTextColor(resources.getColor(R.color.hyperlink_blue))
                }

                // Without a title the section header is hidden and the details shown on a plain background
                if (mContact.title.isNullOrBlank()) {
                    binding.tvDoorSupportTitle?.visibility = View.GONE
                    binding.clDoorSupportHeader?.visibility = View.GONE
                    binding.separatorDoorSupport?.visibility = View.GONE
                    binding.separator1?.visibility = View.GONE
                    binding.separator2?.visibility = View.GONE
                    binding.separator3?.visibility = View.GONE
                    // The header carrying the expand toggle is hidden and bindContacts hid these
                    // details, so they are shown here or they would stay unreachable.
                    binding.clDoorSupportDetails?.visibility = View.VISIBLE
                    binding.clDoorSupportDetails?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                } else {
                    binding.tvDoorSupportTitle?.visibility = View.VISIBLE
                }
            }

        } catch (e: java.lang.Exception) {
            Logger.tag(heading).e(e)
        }
    }

    /**
     * Each supportActionBar!! throws NullPointerException when the activity has no support action
     * bar; the catch logs it and the remaining title and accessibility steps are skipped.
     */
    private fun setupToolbar(actionbarHeading: String) {
        try {
            (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayShowHomeEnabled(true)
            actionBarInfo = "${(activity as AppCompatActivity?)?.supportActionBar!!.title}"

            val text = SpannableString(actionbarHeading)
            // The bold span covers the whole heading, from index 0 to its length.
            text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            (activity as AppCompatActivity?)?.supportActionBar!!.title = text
            // Gives screen readers the plain heading text and marks the toolbar as a heading for
            // accessibility navigation.
            toolbar.contentDescription = actionbarHeading
            ViewCompat.setAccessibilityHeading(toolbar, true)
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    /**
     * Registers the fragment for both the header and the icon of each section, so tapping either
     * toggles the same section.
     */
    override fun onViewCreated2(view: View?) {
        binding.expandIdSupportIcon?.setOnClickListener(this)
        binding.expandDoorSupportIcon?.setOnClickListener(this)
        binding.clIdSupportHeader?.setOnClickListener(this)
        binding.clDoorSupportHeader?.setOnClickListener(this)
        // requireActivity throws if the fragment is detached, and nothing here catches it.
        toolbar = requireActivity().findViewById(R.id.toolbar)
    }

    /**
     * Order matters: the binding must exist before onViewCreated2, the toolbar must be found
     * before setupToolbar, and readArguments must fill contacts before bindContacts reads them.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = HelpContactInfoBinding.inflate(layoutInflater, container, false)
        onViewCreated2(binding.root)

        setHasOptionsMenu(true)
        val actionbarHeading = resources.getString(R.string.get_help)
        setupToolbar(actionbarHeading)
        readArguments()
        bindContacts()
        BaseActivity2.setHelpEnabled(false)
        return binding.root
    }

    /**
     * Matches the tapped id against the header and icon of each section. Example: with the door
     * section collapsed, a tap on its header shows details and separator, sets the collapse icon,
     * then flips isSecondSectionExpanded to true.
     */
    override fun onClick(v: View?) {
        try {
            val id: Int? = v?.id
            if (id == binding.clIdSupportHeader?.id || id == binding.expandIdSupportIcon?.id) {
                if (isFirstSectionExpanded) {
                    binding.clIdSupportDetails?.visibility = View.GONE
                    binding.separatorIdSupport?.visibility = View.GONE
                    binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_expand)

                    isFirstSectionExpanded = false
                } else {
                    isFirstSectionExpanded = true
                    binding.clIdSupportDetails?.visibility = View.VISIBLE
                    binding.separatorIdSupport?.visibility = View.VISIBLE
                    binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_collapse)
                }
            } else if (id == binding.clDoorSupportHeader?.id || id == binding.expandDoorSupportIcon?.id) {
                if (isSecondSectionExpanded) {
                    binding.clDoorSupportDetails?.visibility = View.GONE
                    binding.separatorDoorSupport?.visibility = View.GONE
                    binding.expandDoorSupportIcon?.setImageResource(R.drawable.ic_expand)

                } else {
                    binding.clDoorSupportDetails?.visibility = View.VISIBLE
                    binding.separatorDoorSupport?.visibility = View.VISIBLE
                    binding.expandDoorSupportIcon?.setImageResource(R.drawable.ic_collapse)
                }
                isSecondSectionExpanded = !isSecondSectionExpanded
            }

        } catch (e: java.lang.Exception) {
            Logger.tag(heading).e(e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing before super removes items already placed in the menu, so this screen shows
        // none of the activity's options items.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
