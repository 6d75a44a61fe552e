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

class GetHelpFragment : BaseProgressFragment(), View.OnClickListener {

    private var contacts: ArrayList<SupportDetails>? = null
    private var isFirstSectionExpanded = true
    private var isSecondSectionExpanded = false
    private lateinit var toolbar: Toolbar

    private lateinit var binding: HelpContactInfoBinding
    private var supportModel: SupportDetails? = null
    private var institutionName: String? = ""
    private var cardFeedbackUrl: String? = ""
    private var actionBarInfo: String? = ""
    private var baseRotation = 0f

    /**
     * Lazy: baseRotation is read on first access only, turning the icon 180 degrees over 300 ms
     * from that value. Later changes to baseRotation do not affect it.
     */
    private val rotationAnimator by lazy {
        ObjectAnimator.ofFloat(binding.expandIdSupportIcon, "rotation", baseRotation, baseRotation + 180).setDuration(
            300
        )
    }

    private fun readArguments() {
        try {
            if (arguments != null) {
                supportModel = requireArguments().getParcelable("SUPPORT_MODEL")
                institutionName = requireArguments().getString("INSTITUTION_NAME")
                cardFeedbackUrl = requireArguments().getString("CARD_FEED_BACK_URL")

                // API 33 adds the class-typed overload; older releases use the untyped one.
                contacts = if (Build.VERSION.SDK_INT >= 33) {
                    // A missing CONTACT_MODEL entry throws here. The catch logs it and leaves
                    // contacts null, so bindContacts shows nothing.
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
         * Used as the log tag in this class.
         */
        @JvmField
        var heading = "Get Help Heading"
    }

    private fun bindContacts() {
        try {
            // The door details start hidden and the ID icon shows the collapse image, matching the
            // initial isFirstSectionExpanded and isSecondSectionExpanded values.
            binding.doorSupportDetailsLayout?.visibility = View.GONE
            binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_collapse)
            if (contacts != null && !contacts!!.isEmpty()) {
                // Several contacts of one type write to the same views, so the last one in the
                // list decides what is shown.
                for (k in contacts!!) {
                    // Only a ref equal to the door-lock value goes to the door section; every
                    // other ref, including null, fills the ID card section.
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
     * Each field is hidden when null or blank. When it is present, only the value is made visible
     * again, and its title keeps its layout visibility.
     */
    private fun bindContactCard(index: CardType, mContact: SupportDetails) {
        try {
            if (index.value == CardType.ID_CARD.value) {
                if (mContact.message.isNullOrBlank()) {
                    binding.idInstitutionMsg?.visibility = View.GONE
                } else {
                    binding.idInstitutionMsg?.text = mContact.message
                    binding.idInstitutionMsg?.visibility = View.VISIBLE
                }
                if (mContact.name.isNullOrBlank()) {
                    binding.idContactNameTitle?.visibility = View.GONE
                    binding.idContactName?.visibility = View.GONE
                } else {
                    binding.idContactName?.text = mContact.name
                    binding.idContactName?.visibility = View.VISIBLE
                }
                if (mContact.company.isNullOrBlank()) {
                    binding.idCompanyNameTitle?.visibility = View.GONE
                    binding.idContactCompany?.visibility = View.GONE
                } else {
                    binding.idContactCompany?.text = mContact.company
                    binding.idContactCompany?.visibility = View.VISIBLE
                }

                if (mContact.email.isNullOrBlank()) {
                    binding.idSupportEmailTitle?.visibility = View.GONE
                    binding.idSupportEmail?.visibility = View.GONE
                } else {
                    binding.idSupportEmail?.text = mContact.email
                    binding.idSupportEmail?.visibility = View.VISIBLE
                    binding.idSupportEmailIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(binding.idSupportEmail, ContextCompat.getColor(requireContext(), R.color.hyperlink_blue))
                }

                if (mContact.phone.isNullOrBlank()) {
                    binding.idSupportPhoneNoTitle?.visibility = View.GONE
                    binding.idSupportPhoneNo?.visibility = View.GONE
                } else {
                    binding.idSupportPhoneNo?.text = mContact.phone
                    binding.idSupportPhoneNo?.visibility = View.VISIBLE
                    binding.idSupportPhoneIcon?.visibility = View.VISIBLE
                    if (context != null) {
                        AppUtils2.linkifyText(binding.idSupportPhoneNo, resources.getColor(R.color.hyperlink_blue))
                    }
                    // Sets the link colour again after linkifying, so the number is blue even if
                    // linkifying leaves it unchanged.
                    binding.idSupportPhoneNo?.setTextColor(resources.getColor(R.color.hyperlink_blue))
                }

                // Without a title the section header is hidden and the details shown on a plain background
                if (mContact.title.isNullOrBlank()) {
                    binding.idSupportTitle?.visibility = View.GONE
                    binding.idSupportHeaderLayout?.visibility = View.GONE
                    binding.idSupportSeparator?.visibility = View.GONE
                    // These separators are shared with the door section, so a blank title here
                    // hides them for both sections.
                    binding.separator1?.visibility = View.GONE
                    binding.separator2?.visibility = View.GONE
                    binding.separator3?.visibility = View.GONE
                    binding.idSupportDetailsLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                } else {
                    binding.idSupportTitle?.visibility = View.VISIBLE
                }
                // Binding an ID-card contact hides separator2 and the door layout. The door branch
                // shows separator2 again but never the door layout, so list order decides
                // separator2.
                binding.separator2?.visibility = View.GONE
                binding.doorSupportLayout?.visibility = View.GONE
            } else if (index.value == CardType.DOOR_LOCK.value) {
                binding.separator2?.visibility = View.VISIBLE
                if (mContact.message.isNullOrBlank()) {
                    binding.doorInstitutionMsg?.visibility = View.GONE
                } else {
                    binding.doorInstitutionMsg?.text = mContact.message
                    binding.doorInstitutionMsg?.visibility = View.VISIBLE
                }
                if (mContact.name.isNullOrBlank()) {
                    binding.doorContactNameTitle?.visibility = View.GONE
                    binding.doorContactName?.visibility = View.GONE
                } else {
                    binding.doorContactName?.text = mContact.name
                    binding.doorContactName?.visibility = View.VISIBLE
                }
                if (mContact.company.isNullOrBlank()) {
                    binding.doorCompanyNameTitle?.visibility = View.GONE
                    binding.doorContactCompany?.visibility = View.GONE
                } else {
                    binding.doorContactCompany?.text = mContact.company
                    binding.doorContactCompany?.visibility = View.VISIBLE
                }

                if (mContact.email.isNullOrBlank()) {
                    binding.doorSupportEmailTitle?.visibility = View.GONE
                    binding.doorSupportEmail?.visibility = View.GONE
                } else {
                    binding.doorSupportEmail?.text = mContact.email
                    binding.doorSupportEmail?.visibility = View.VISIBLE
                    binding.doorSupportEmailIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(
                        binding.doorSupportEmail, resources.getColor(R.color.hyperlink_blue)
                    )
                }

                if (mContact.phone.isNullOrBlank()) {
                    binding.doorSupportPhoneNoTitle?.visibility = View.GONE
                    binding.doorSupportPhoneNo?.visibility = View.GONE
                } else {
                    binding.doorSupportPhoneNo?.text = mContact.phone
                    binding.doorSupportPhoneNo?.visibility = View.VISIBLE
                    binding.doorSupportPhoneIcon?.visibility = View.VISIBLE
                    AppUtils2.linkifyText(
                        binding.doorSupportPhoneNo, resources.getColor(R.color.hyperlink_blue)
                    )
                    binding.doorSupportPhoneNo?.setTextColor(resources.getColor(R.color.hyperlink_blue))
                }

                // Without a title the section header is hidden and the details shown on a plain background
                if (mContact.title.isNullOrBlank()) {
                    binding.doorSupportTitle?.visibility = View.GONE
                    binding.doorSupportHeaderLayout?.visibility = View.GONE
                    binding.doorSupportSeparator?.visibility = View.GONE
                    binding.separator1?.visibility = View.GONE
                    binding.separator2?.visibility = View.GONE
                    binding.separator3?.visibility = View.GONE
                    binding.doorSupportDetailsLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                } else {
                    binding.doorSupportTitle?.visibility = View.VISIBLE
                }
            }

        } catch (e: java.lang.Exception) {
            Logger.tag(heading).e(e)
        }
    }

    private fun setupToolbar(actionbarHeading: String) {
        try {
            (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayShowHomeEnabled(true)
            // Keeps the current action bar title as text before it is replaced below; a null title
            // becomes the string "null".
            actionBarInfo = "${(activity as AppCompatActivity?)?.supportActionBar!!.title}"

            val text = SpannableString(actionbarHeading)
            // The bold span covers the whole heading, so a heading of length 8 spans indices 0 to
            // 8.
            text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            (activity as AppCompatActivity?)?.supportActionBar!!.title = text
            // The toolbar gets the plain heading as its description and is marked a heading for
            // accessibility services.
            toolbar.contentDescription = actionbarHeading
            ViewCompat.setAccessibilityHeading(toolbar, true)
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    override fun onViewCreated2(view: View) {
        binding.expandIdSupportIcon?.setOnClickListener(this)
        binding.expandDoorSupportIcon?.setOnClickListener(this)
        binding.idSupportHeaderLayout?.setOnClickListener(this)
        binding.doorSupportHeaderLayout?.setOnClickListener(this)
        toolbar = requireActivity().findViewById(R.id.toolbar)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Order matters: onViewCreated2 assigns toolbar, which setupToolbar then uses, and
        // readArguments must fill contacts before bindContacts reads them.
        binding = HelpContactInfoBinding.inflate(layoutInflater, container, false)
        onViewCreated2(binding.root)

        setHasOptionsMenu(true)
        val actionbarHeading = resources.getString(R.string.get_help)
        setupToolbar(actionbarHeading)
        readArguments()
        bindContacts()
        // Called each time the content view is created; nothing in this fragment turns it back on.
        BaseActivity2.setHelpEnabled(false)
        return binding.root
    }

    override fun onClick(v: View?) {
        try {
            val id: Int? = v?.id
            // The header and its expand icon both toggle the same section. While expanded, the
            // collapse image is shown.
            if (id == binding.idSupportHeaderLayout?.id || id == binding.expandIdSupportIcon?.id) {
                if (isFirstSectionExpanded) {
                    binding.idSupportDetailsLayout?.visibility = View.GONE
                    binding.idSupportSeparator?.visibility = View.GONE
                    binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_expand)

                    isFirstSectionExpanded = false
                } else {
                    isFirstSectionExpanded = true
                    binding.idSupportDetailsLayout?.visibility = View.VISIBLE
                    binding.idSupportSeparator?.visibility = View.VISIBLE
                    binding.expandIdSupportIcon?.setImageResource(R.drawable.ic_collapse)
                }
            } else if (id == binding.doorSupportHeaderLayout?.id || id == binding.expandDoorSupportIcon?.id) {
                if (isSecondSectionExpanded) {
                    binding.doorSupportDetailsLayout?.visibility = View.GONE
                    binding.doorSupportSeparator?.visibility = View.GONE
                    binding.expandDoorSupportIcon?.setImageResource(R.drawable.ic_expand)

                } else {
                    binding.doorSupportDetailsLayout?.visibility = View.VISIBLE
                    binding.doorSupportSeparator?.visibility = View.VISIBLE
                    binding.expandDoorSupportIcon?.setImageResource(R.drawable.ic_collapse)
                }
                // Flipped once after either branch, which has the same effect as the ID section
                // setting its flag inside each branch.
                isSecondSectionExpanded = !isSecondSectionExpanded
            }

        } catch (e: java.lang.Exception) {
            Logger.tag(heading).e(e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items added before this fragment, so this screen shows an empty options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
