/*
 * Shows a read-only summary of one card passed in the fragment arguments and lets the user start
 * editing it. createContentView inflates the binding, takes the activity toolbar, reads the card
 * into fields, binds the header texts, profile image, signature, expiration, media grid and form
 * fields, and then styles the toolbar title. Tapping the edit button submits the card in
 * "initialize" mode through CardSubmitter. Results are handled by the Otto @Subscribe methods:
 * error events show a snackbar, and a success stores the card id in AppState, fills ItemCache with
 * the workflow steps and opens the next card screen.
 */
package app.card2

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import logging.Logger
import app.card.Card
import app.card.FormField
import app.card.MediaItem
import app.cache.CardSubmitter
import app.cache.CardDetailErrorEvent
import app.cache.CardResult
import app.cache.CardSuccess
import app.cache.ItemCache
import app.dashboard.DashboardViewModel
import app.databinding.FragmentCardInfoBinding
import app.prefs.SecurePreferences
import app.signature.SignatureFileManager
import app.ui.CardFieldAdapter
import app.ui.FileListAdapter
import app.util.AppUtils
import app.util.AppUtils2
import app.util.DateUtils
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.MediaScreenActivity
import io.id123.professionalid.R
import java.io.Serializable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.squareup.otto.Subscribe

/**
 * Overrides the createContentView and onViewCreated2 hooks of CardFormFragment, and also acts as
 * the listener for media taps from FileListAdapter and for clicks on the edit button.
 */
class CardInfoFragment : CardFormFragment(), FileListAdapter.FileSelectListener, View.OnClickListener {

    /**
     * Assigned only in loadCardFromArguments; every binder and initializeSdk read it, so reading
     * it before that assignment succeeds throws UninitializedPropertyAccessException.
     */
    private lateinit var card: Card
    private lateinit var toolbar: Toolbar

    /**
     * Finds and decodes the stored signature image for this card id and template id in
     * setupSignature.
     */
    private val signatureHelper = SignatureFileManager()
    /**
     * Read by initializeSdk and passed to submitCard under the keys USER_TOKEN, DEVICE_TOKEN and
     * DEFAULT_REGION.
     */
    private val imageHelper = SecurePreferences()

    /**
     * Stays null when the card has no thumb picture field, and loadProfileImage then returns
     * without loading anything.
     */
    private var profileImageUrl: String? = null
    private var fieldEditable: Boolean = false
    private var fieldRequired: Boolean = false

    /**
     * These three are filled from the card in loadCardFromArguments and are written to the screen
     * by setupInstitution only when non-empty.
     */
    private lateinit var organisationType: String
    private lateinit var instName: String
    private lateinit var templateName: String

    private var nameText = ""
    private var descriptionText = ""

    private val viewModel: DashboardViewModel by viewModels()

    private var _binding: FragmentCardInfoBinding? = null

    /**
     * The !! throws NullPointerException while _binding is null, which is the case before
     * createContentView inflates the layout and also when it is given a null inflater.
     */
    private val binding get() = _binding!!

    /**
     * If getParcelable returns null, the !! throws and runCatching logs the error, leaving the
     * lateinit fields unset. With null arguments the let block is skipped and nothing is logged.
     * Locale.ROOT keeps the upper-casing independent of the device language, so a card name "Staff
     * Pass" always becomes "STAFF PASS".
     */
    private fun loadCardFromArguments() = runCatching {
        arguments?.let {
            card = it.getParcelable<Card>("CARD_MODEL")!!
            templateName = card.cardName.uppercase(Locale.ROOT)
            instName = card.cardTitle
            organisationType = card.organization
        }
    }.onFailure { Logger.e(it) }

    /**
     * Collects the app version, the app type string, the card's type, id and template id, and the
     * stored tokens, then makes one submitCard call with mode "initialize" and status 0.
     * showLoader receives card.isEditing as the text "true" or "false".
     */
    private fun initializeSdk() {

        val cardSubmitter = CardSubmitter()
        val ctx = requireContext()
        val version = AppUtils.getAppVersion(activity, false)
        val mobileType = resources.getString(R.string.app_type)
        val referenceId = card.cardType
        val cardDetailId = card.cardId
        val cardTemplateId = card.cardTemplateId
        val token = imageHelper.getString2(context, "USER_TOKEN")
        val deviceToken = imageHelper.getString2(context, "DEVICE_TOKEN")

        cardSubmitter.submitCard(
            /* context = */ ctx,
            /* companyId = */ "professionalid123",
            /* appVersion = */ version,
            /* mobileType = */ mobileType,
            /* firebaseToken = */ null,
            /* referenceId = */ referenceId,
            /* cardDetailId = */ cardDetailId,
            /* cardTemplateDetailId = */ cardTemplateId,
            /* token = */ token,
            /* deviceToken = */ deviceToken,
            /* loginData = */ null,
            /* registerForEvent = */ this@CardInfoFragment,
            /* cardMode = */ "initialize",
            /* status = */ 0,
            /* showLoader = */ card.isEditing.toString(),
            /* urlSearchParams = */ null,
            /* region = */ imageHelper.getString2(context, "DEFAULT_REGION")
        )
    }

    /**
     * Reached only from onClick for btn_edit.
     */
    private fun onEditClicked() {
        initializeSdk()
    }

    private fun setupCardFields() {

        binding.confirmQuestionLayout.recycleFields.layoutManager = LinearLayoutManager(requireContext())
        // Keeps fields that have a key and at least a label or a value: key "email" with a null
        // label and value "a@b" is kept, while any field with a null key is dropped.
        val fieldList: MutableList<FormField> = card.cardFieldsList.filter { it.key != null && (it.label != null || it.value != null) }.toMutableList()
        binding.confirmQuestionLayout.recycleFields.adapter = CardFieldAdapter(requireContext(), ArrayList(fieldList), card)

    }

    /**
     * Called once from createContentView after loadCardFromArguments, because every step below
     * reads card and the lateinit name fields.
     */
    private fun bindCardDetails() {
        /**
         * Bind the card data to the card UI
         */
        if (isAdded && context != null){
            binding.tvStepName.text = getString(R.string.your_card_information)
            AppUtils2.setAccessibilityText(binding.tvStepName, binding.tvStepName.text.toString(), getString(R.string.Heading))
            // Find the profile picture field
            val thumbField = card.cardFieldsList.firstOrNull { it.type.equals("picture", ignoreCase = true) && it.key.equals("thumb", ignoreCase = true) }
            // Takes the first field whose type is "picture" and key is "thumb", ignoring case;
            // without such a field the three properties keep their earlier values.
            if (thumbField != null) {
                profileImageUrl = thumbField.value
                fieldEditable = thumbField.fieldEditable
                fieldRequired = thumbField.fieldRequired
            }

            // The image area is hidden when the card is not editable and the design does not
            // request a profile picture (null counts as not requested). Otherwise it is shown only
            // when a URL is present, so an editable card with an empty thumb value still hides it.
            if (!card.editable.toBoolean() && card.cardDesign.profilePicture != true) binding.confirmQuestionLayout.layoutConfirmPageCardImage.visibility = View.GONE
            else if (!AppUtils.isNullOrEmpty(profileImageUrl)) {
                binding.confirmQuestionLayout.layoutConfirmPageCardImage.visibility = View.VISIBLE
                loadProfileImage()
            } else binding.confirmQuestionLayout.layoutConfirmPageCardImage.visibility = View.GONE

            setupInstitution()
            setupSignature()
            setupExpiration()
            setupMediaList()
            setupCardFields()

            // The observer is tied to viewLifecycleOwner, so it stops receiving updates when this
            // fragment's view is destroyed.
            viewModel.searchResponse.observe(viewLifecycleOwner, Observer { result ->
                result.items.firstOrNull()
            })

        }
    }


    /**
     * Builds the date with pattern "MMMM dd, yyyy", then " at ", then the time. Only the time part
     * is upper-cased. When showTimeZone is false the GMT-in-parentheses formatter is used;
     * otherwise the plain time is followed by the local offset in parentheses. Any exception while
     * formatting yields null, which hides the section just as a missing date or showExpiration
     * false does.
     */
    private fun setupExpiration() {
        val expirationDate = card.expiration
        val dateText = if (expirationDate != null && card.showExpiration) {
            runCatching {
                StringBuilder().apply {
                    append(DateUtils().formatDateWithPattern(expirationDate, "MMMM dd, yyyy"))
                    append(" at ")

                    if (!card.showTimeZone.toBoolean()) {
                        append(DateUtils().formatIsoTimeWithGmtParen(expirationDate).uppercase(Locale.ROOT))
                    } else {
                        append((DateUtils().formatIsoTime(expirationDate) + " " + "("+ AppUtils.getTimeZoneOffset()+")").uppercase(Locale.ROOT))
                    }
                }.toString()
            }.getOrElse {
                Logger.e(it)
                null
            }
        } else null

        if (dateText != null) {
            binding.confirmQuestionLayout.clExpiration.visibility = View.VISIBLE
            binding.confirmQuestionLayout.tvExpirationValue.text = dateText
            // The accessibility text reads the label first and then the formatted date.
            AppUtils2.setAccessibilityText(binding.confirmQuestionLayout.clExpiration, binding.confirmQuestionLayout.tvExpirationLabel.text.toString(), dateText)

        } else {
            binding.confirmQuestionLayout.clExpiration.visibility = View.GONE
        }
    }

    /**
     * Each value is applied on its own, and an empty string leaves that view's layout text
     * untouched.
     */
    private fun setupInstitution() {
        instName.takeIf { it.isNotEmpty() }?.let {
            binding.confirmQuestionLayout.tvInstituteName.text = it
            AppUtils2.setAccessibilityText(binding.confirmQuestionLayout.tvInstituteName, it, getString(R.string.institution))
        }

        templateName.takeIf { it.isNotEmpty() }?.let {
            binding.confirmQuestionLayout.tvTemplateName.text = it
        }

        organisationType.takeIf { it.isNotEmpty() }?.let {
            binding.confirmQuestionLayout.tvInstitutionValue.text = it
            AppUtils2.setAccessibilityText(binding.confirmQuestionLayout.clInstitution, binding.confirmQuestionLayout.tvInstitutionLabel.text.toString(), it)
        }
    }

    private fun setupMediaList() {
        // A null media object, a null list or an empty list all lead to the else branch that hides
        // the media section.
        val medias = card.media?.mediaList?.takeIf { it.isNotEmpty() }
        if (medias != null) {
            binding.confirmQuestionLayout.clMedia.visibility = View.VISIBLE
            // Shows a three-column grid; passing this as the listener routes taps to
            // onFileSelected with the full list.
            binding.confirmQuestionLayout.recycleMedia.layoutManager = GridLayoutManager(requireContext(), 3)
            binding.confirmQuestionLayout.recycleMedia.adapter = FileListAdapter(requireContext(), medias.toList(), this)
            AppUtils2.setAccessibilityDescription(binding.confirmQuestionLayout.clMedia, getString(R.string.card_info_media))
        } else {
            binding.confirmQuestionLayout.clMedia.visibility = View.GONE
        }
    }

    // ------------------- Image Loading -------------------
    private fun loadProfileImage() {
        val imageUrl = profileImageUrl ?: return
        // After the image is set, the container's background is cleared.
        AppUtils2.loadImageFromFile(binding.confirmQuestionLayout.ivProfileImage, imageUrl)
        binding.confirmQuestionLayout.layoutConfirmPageCardImage.background = null
    }

    private fun setupSignature() {
        AppUtils.setContentDescription(binding.confirmQuestionLayout.ivSignature, "${getString(R.string.signature)}${getString(R.string.image)}")
        // The signature appears only when a stored file exists for the card id and template id and
        // the design enables signatures. The file lookup runs before the design flag is checked.
        if (signatureHelper.hasSignatureFor(requireContext(), card.cardId, card.cardTemplateId) && card.cardDesign.signature) {
            runCatching {
                AppUtils2.setAccessibilityText(binding.confirmQuestionLayout.clSignature, getString(R.string.digital_signature), getString(R.string.image))
                signatureHelper.getExistingSignatureFile(requireContext(), card.cardId, card.cardTemplateId)
                    ?.let { signatureHelper.decodeBitmap(it) }

            }.onSuccess { bitmap ->
                if (bitmap != null) {
                    binding.confirmQuestionLayout.ivSignature.setImageBitmap(bitmap)
                    binding.confirmQuestionLayout.clSignature.visibility = View.VISIBLE
                } else {
                    binding.confirmQuestionLayout.clSignature.visibility = View.GONE

                }
            }.onFailure {
                Logger.e(it)
                binding.confirmQuestionLayout.clSignature.visibility = View.GONE
            }
        } else {
            binding.confirmQuestionLayout.clSignature.visibility = View.GONE

        }
    }

    // ------------------- Toolbar -------------------
    private fun setupToolbar(title: String) {
        (requireActivity() as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            val spannable = SpannableString(title)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.title = spannable
        }
        // toolbar is assigned in onViewCreated2, which createContentView runs before this method.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * An empty list only logs and returns. Otherwise MediaScreenActivity receives the whole list
     * and the tapped index. The Serializable cast throws ClassCastException if the runtime list
     * type is not serializable, and that exception is caught and logged like any other.
     */
    override fun onFileSelected(position: Int, fileList: List<MediaItem>) {
        try {
            if (fileList.isEmpty()){
                Logger.d("File list is empty")
                return
            }
            val intent = Intent(requireContext(), MediaScreenActivity::class.java).apply {
                this.putExtra("MEDIA_LIST", fileList as Serializable)
                this.putExtra("SELECT_DATA_POSITION", position)
            }
            requireContext().startActivity(intent)

        } catch (e: Exception) {
            Logger.w(e)
        }
    }

    /**
     * Otto picks the handler by parameter type, so the two overloads with this name receive
     * different events. Work is launched on Dispatchers.Main because it touches views. A null
     * message shows nothing; when AppUtils.isNullOrEmpty(it) is true, the generic no-internet text
     * replaces the server text.
     */
    @Subscribe
    fun onIssueCardServerErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) =
        CoroutineScope(Dispatchers.Main).launch {
            cardDetailErrorEvent.message?.let {
                if (AppUtils.isNullOrEmpty(it)) {
                    AppUtils.showSnackbarInLayout(
                        binding.coordinatorLayout,
                        getString(R.string.no_internet_connection),
                        true
                    )
                } else {
                    AppUtils.showSnackbarInLayout(binding.coordinatorLayout, it, true)
                }
            }
        }.invokeOnCompletion { throwable ->
            if (throwable != null ) {
                Logger.w(throwable)
            }
        }

    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardResult) =
        CoroutineScope(Dispatchers.Main).launch {
            // A null items list, an empty list or a null first message shows nothing.
            issueCardErrorEvent.items?.firstOrNull()?.message?.let {
                if (AppUtils.isNullOrEmpty(it)) {
                    AppUtils.showSnackbarInLayout(
                        binding.coordinatorLayout,
                        getString(R.string.no_internet_connection),
                        true
                    )
                } else {
                    AppUtils.showSnackbarInLayout(binding.coordinatorLayout, it, true)
                }
            }
        }.invokeOnCompletion { throwable ->
            if (throwable != null ) {
                Logger.w(throwable)
            }
        }


    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccess) =
        CoroutineScope(Dispatchers.Main).launch {
            // Any status other than "success" (ignoring case) does nothing at all.
            if (issueCardResponseEvent.issueCardResponse.status.equals("success", ignoreCase = true)) {
                AppState.getInstance()?.let { state ->
                    state.message = issueCardResponseEvent.issueCardResponse.card.cardId
                }
                val itemSlots = issueCardResponseEvent.issueCardResponse.workflowSteps
                // ItemCache is cleared before the refill so that it holds exactly this response's
                // steps. With null or empty steps there is no navigation.
                if (itemSlots != null && itemSlots.isNotEmpty()) {
                    ItemCache.apply {
                        items.clear()
                        items.addAll(issueCardResponseEvent.issueCardResponse.workflowSteps)
                    }

                    // A "check-card-exists" step opens the card form, otherwise the edit screen
                    val hasCheckCard = itemSlots.any { it.equals("check-card-exists", ignoreCase = true) }

                    // Opens the chosen screen with the returned card, its type and its name,
                    // tagged with this class's TAG.
                    AppUtils.showFullCardFragment(
                        if (hasCheckCard) CardFormFragment2() else CardEditFragment(),
                        requireActivity(),
                        TAG,
                        Bundle(),
                        0, null, null,
                        issueCardResponseEvent.issueCardResponse.card,
                        issueCardResponseEvent.issueCardResponse.card.cardType,
                        false,
                        issueCardResponseEvent.issueCardResponse.card.cardName,
                        true, true, "", ""
                    )
                }
            }
        }


    override fun onViewCreated2(rootView: View?) {

        // 初始化 Toolbar
        toolbar = requireActivity().findViewById(R.id.toolbar)
        // Takes the toolbar from the host activity rather than from this fragment's layout, so the
        // activity must contain R.id.toolbar.
        toolbar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Order matters: the toolbar must be set before setupToolbar, and the card must be loaded
        // before bindCardDetails.
        _binding = inflater?.let { FragmentCardInfoBinding.inflate(it, container, false) }
        val rootView = binding.root
        onViewCreated2(rootView)

        loadCardFromArguments()
        bindCardDetails()
        val toolbarTitle = rootView.resources.getString(R.string.card_information)
        setupToolbar(toolbarTitle)
        binding.btnEdit.setOnClickListener(this)
        return rootView
    }

    override fun onClick(view: View) {
        // Only btn_edit is handled; clicks with any other id are ignored.
        when(view.id){
            R.id.btn_edit -> onEditClicked()
        }
    }

    companion object {
        /**
         * The simple class name, used as the fragment tag when opening the next screen.
         */
        val TAG: String = CardInfoFragment::class.java.simpleName
    }
}
