/*
 * Shows a landscape, fullscreen signature pad for the card and template named by the CARD_ID and
 * TEMPLATE_ID arguments, and stores what is drawn through SignatureFileManager, replacing any
 * signature already stored for that pair. createContentView takes the host's support action bar,
 * adds the fullscreen flag and swaps in a custom signature bar, saving the original title and
 * toolbar insets first. It then reads the arguments, binds the views through onViewCreated2 and
 * wires the click and canvas listeners. onClick handles clear, remove (behind a confirmation
 * dialog), save and cancel. onResume forces landscape and reinstalls the custom bar, onStop
 * restores the standard bar and portrait, and onDestroy drops the fullscreen flag and the
 * UI-visibility listener.
 */
package app.card2

import app.analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.digitalsignature.SignatureCanvas
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.DashboardNativeActivity
import io.id123.professionalid.R
import logging.Logger
import model.Organization
import app.prefs.SecurePreferences
import app.signature.SignatureFileManager
import app.util.ActionCallback
import app.util.AppDialogs
import app.util.AppUtils

class FragmentDigitalSignature :
        BaseProgressFragment(), Runnable, View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach; most methods force-unwrap it, so they only work
     * while the fragment is attached.
     */
    private var mContext: Context? = null
    private lateinit var mSignatureCanvas: SignatureCanvas
    private lateinit var mImageViewCanvas: ImageView
    private lateinit var mTextViewRemoveSignature: TextView
    private lateinit var mClearCanvasButton: TextView
    private lateinit var mTextViewSaveButton: TextView
    /**
     * Read with toString() on a nullable String, so a missing argument becomes the literal text
     * "null" rather than throwing.
     */
    private lateinit var cardId: String
    private lateinit var templateId: String

    private lateinit var actionBar: ActionBar
    /**
     * Saved the first time the custom bar is installed and put back by restoreActionBarState; 0
     * also means "not yet saved" (see showSignatureActionBar).
     */
    private var toolbarInsetLeft: Int = 0
    private var toolbarInsetRight: Int = 0

    private var isAddOrEditCard: Boolean = false

    private var helper = SecurePreferences()

    private var signatureManager = SignatureFileManager()

    companion object {
        private var TAG = "FragmentDigitalSignature"
        // Held in the companion, so it is shared by all instances and outlives this fragment;
        // configureActionBar refreshes it from the live action bar title on every call.
        private var actionBarTitle: String? = null

        fun getLogTag() : String {
            return TAG
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        this.mContext = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every item so the host's menu entries do not appear above the pad.
        menu.clear()
    }


    override fun createContentView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {

        // Throws if the host is not an AppCompatActivity or has no support action bar; every later
        // action bar step relies on this field.
        actionBar = (mContext as AppCompatActivity?)!!.supportActionBar!!

        enterFullscreenMode()

        setSystemUiVisibilityListener()

        // Starts in the empty state; this call also captures actionBarTitle, which the check below
        // depends on.
        showSignatureActionBar(true)

        cardId = arguments?.getString("CARD_ID").toString()

        templateId = arguments?.getString("TEMPLATE_ID").toString()

        val view = inflater!!.inflate(R.layout.fragment_digital_signature, container, false)
        onViewCreated2(view)

        // Case-insensitive match of the captured title against the add-card and edit-card strings.
        if (actionBarTitle.equals(resources.getString(R.string.add_card), true) ||
                actionBarTitle.equals(
                        resources.getString(R.string.edit_card),
                        true,
                )
        ) {
            isAddOrEditCard = true
        }

        mClearCanvasButton.setOnClickListener(this)
        mTextViewRemoveSignature.setOnClickListener(this)
        mTextViewSaveButton.setOnClickListener(this)

        setSignatureCanvasListener()

        return view
    }

    private fun setSignatureCanvasListener() {
        // Runs after each canvas action and sets opacity from the canvas content: empty gives 0.5
        // on both buttons, anything drawn gives 1.0.
        mSignatureCanvas.setOnActionPerformListener(object : SignatureCanvas.OnActionPerformListener {
            override fun onActionPerformed() {
                if (mSignatureCanvas.isEmpty()) {
                    mClearCanvasButton.alpha = 0.5f
                    showSignatureActionBar(true)
                    mTextViewSaveButton.alpha = 0.5f
                } else {
                    mClearCanvasButton.alpha = 1.0f
                    showSignatureActionBar(false)
                    mTextViewSaveButton.alpha = 1.0f
                    // Re-registers the save listener because the empty-canvas branch of onClick
                    // removes it; drawing a stroke is what re-enables saving.
                    mTextViewSaveButton.setOnClickListener(this@FragmentDigitalSignature)
                }
            }

            override fun onTouch(event: MotionEvent) {
                // the action is read but touch events need no handling here
                event.action
            }

        })
    }

    private fun setSystemUiVisibilityListener() {
        with((mContext as Activity?)!!.window.decorView) {
            setOnSystemUiVisibilityChangeListener {
                // Whenever the reported visibility lacks the fullscreen bit, the window flag is
                // added again, keeping the pad fullscreen.
                if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    enterFullscreenMode()
                }
            }
        }
    }

    private fun clearSystemUiVisibilityListener() {
        with((mContext as Activity?)!!.window.decorView) {
            setOnSystemUiVisibilityChangeListener(null)
        }
    }

    private fun restoreActionBarState() {
        try {
            // The custom view's parent is the Toolbar that showSignatureActionBar filled. Any
            // failure here, such as no custom view, is swallowed so onStop still resets the
            // orientation.
            val toolbar = actionBar.customView.parent as Toolbar
            toolbar.setContentInsetsAbsolute(toolbarInsetLeft, toolbarInsetRight)
            // Passing true brings back the standard title and home controls and hides the custom
            // view.
            configureActionBar(actionBar, true)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun enterFullscreenMode() {
        addFullscreenFlag(activity)
    }

    private fun addFullscreenFlag(activity: Activity?) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun clearFullscreenFlag(activity: Activity) {
        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun showSignatureActionBar(isSaveDisable: Boolean) {

        // Runs first so the current title is saved into actionBarTitle before title display is
        // turned off.
        configureActionBar(actionBar, false)

        // A new view is inflated on each call and replaces the previous custom view, so resume and
        // canvas changes each rebuild the bar.
        val actionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_signature, null, false)

        actionBarView.findViewById<ImageView>(R.id.tv_cancel).setOnClickListener(this)

        actionBarView.findViewById<TextView>(R.id.tv_title).text = actionBarTitle

        val tvSave = actionBarView.findViewById<TextView>(R.id.tv_save)
        // The bar's own Save is hidden, so the alpha below has no visible effect; saving goes
        // through save_button in the layout.
        tvSave.visibility = View.GONE

        if (isSaveDisable)
            tvSave.alpha = 0.5f
        else
            tvSave.alpha = 1.0f

        tvSave.setOnClickListener(this)

        val layoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT)

        actionBar.setCustomView(actionBarView, layoutParams)

        val toolbar = actionBarView.parent as Toolbar
        // Only the first call records insets, so later calls, made after they were set to 0, do
        // not overwrite the originals.
        if (toolbarInsetLeft == 0) {
            toolbarInsetLeft = toolbar.getCurrentContentInsetLeft()
            toolbarInsetRight = toolbar.getCurrentContentInsetRight()
        }
        // Zero insets let the custom view span the full toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0)
    }

    /**
     * enableUp true shows the standard title, logo and up or home button; false hides them and
     * shows the custom view instead. The title is read before any flags change.
     */
    private fun configureActionBar(actionBar: ActionBar?, enableUp: Boolean) {
        if (actionBar != null) {
            try {
                val title = actionBar.title
                if (title != null)
                    actionBarTitle = title.toString()
            } catch (e: Exception) {
                Logger.error(e)
            }
        }

        actionBar!!.setDisplayHomeAsUpEnabled(enableUp)
        actionBar.setDisplayShowCustomEnabled(!enableUp)
        actionBar.setDisplayShowHomeEnabled(enableUp)
        actionBar.setDisplayShowTitleEnabled(enableUp)
        actionBar.setDisplayUseLogoEnabled(enableUp)
        actionBar.setHomeButtonEnabled(enableUp)
    }

    override fun onViewCreated2(view: View?) {
        // The layout must contain every id used here, because each field is lateinit and later
        // code reads them without checks.
        mSignatureCanvas = view!!.findViewById(R.id.signature_canvas)
        mImageViewCanvas = view.findViewById(R.id.canvas_image_view)
        mClearCanvasButton = view.findViewById(R.id.clear_canvas_button)
        AppUtils.setContentDescription(mClearCanvasButton, getString(R.string.clear) + getString(R.string.button))
        mTextViewRemoveSignature = view.findViewById(R.id.remove_signature_button)
        mTextViewSaveButton = view.findViewById(R.id.save_button)
        AppUtils.setContentDescription(mTextViewSaveButton, getString(R.string.save) + getString(R.string.button))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSignatureCanvas.attach(mSignatureCanvas)
    }

    override fun onClick(v: View) {
        // Handles the pad's clear, remove and save buttons and tv_cancel from the custom bar; any
        // other id is ignored.
        val id = v.id
        when (id) {
            R.id.clear_canvas_button -> {
                mSignatureCanvas.clear()
            }

            R.id.remove_signature_button -> {
                // The listener is detached while the dialog is open, so repeated taps cannot open
                // a second dialog. Only onDone (Cancel) puts it back.
                mTextViewRemoveSignature.setOnClickListener(null)
                AppDialogs(
                        activity,
                        getString(R.string.remove_signature),
                        getString(R.string.remove_signature_message_ask),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        object : ActionCallback {
                            override fun onResult(
                                    index: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization,
                            ) {

                            }

                            override fun onMessage(input: CharSequence) {

                            }

                            override fun onCancel() {
                                // revert screen orientation mode
                                (mContext as Activity?)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                // The dialog callback can arrive after the fragment is no longer
                                // added, so view updates and popBackStack are skipped then. The analytics
                                // event below is logged either way.
                                if (isAdded) {
                                    updateSignatureViews()
                                    fragmentManager!!.popBackStack()
                                }
                                AnalyticsTracker.logEvent( AnalyticsTracker.EVENT_SIGNATURE, "status", "removed" )
                            }

                            override fun onDone() {
                                mTextViewRemoveSignature.setOnClickListener(this@FragmentDigitalSignature)
                            }
                        },
                )
            }

            // save_button
            R.id.save_button -> {

                Logger.tag("SIGNATURE_SAVE").log("CardID:$cardId \nTemplateID:$templateId")

                if (!mSignatureCanvas.isEmpty()) {

                    // Any stored signature for this card and template is deleted first, so the new
                    // snapshot replaces it instead of sitting beside it.
                    if (signatureManager.hasSignatureFor(mContext!!, cardId, templateId)){
                        signatureManager.deleteSignatures(mContext!!, cardId, templateId)
                    }

                    val snapshot = signatureManager.captureSignatureCanvas(
                            requireContext(),
                            mSignatureCanvas,
                            cardId,
                            templateId,
                    )

                    // A null snapshot stores nothing, but the back stack is still popped below.
                    if (snapshot != null) {
                        signatureManager.saveSignature(mContext!!, cardId, snapshot, templateId)
                    }

                    // Save calls popBackStack twice where the card face's signature screen opened the pad
                    // (under its own tag) and lies below it, once back to the card form that opened it
                    // under this screen's tag; cancel and confirmed removal call it once.
                    val screens = parentFragmentManager
                    // Example: if the top entry is named "FragmentDigitalSignature", popBackStack
                    // runs once; with any other name, it runs twice.
                    repeat(if (screens.getBackStackEntryAt(screens.backStackEntryCount - 1).name == TAG) 1 else 2) { screens.popBackStack() }

                    // Save sets muted to true, while tv_cancel sets it to false.
                    AppState.getInstance()!!.muted = true

                    (requireActivity() as? DashboardNativeActivity)
                            ?.onSignatureSaved()

                } else {

                    // Further taps do nothing until the canvas listener re-registers the button
                    // after a stroke, so the message is not shown again and again.
                    mTextViewSaveButton.setOnClickListener(null)

                    AppUtils.showMessage(
                            resources.getString(R.string.please_provide_signature_for_your_card),
                            requireActivity(),
                            true,
                    )

                }
            }

            R.id.tv_cancel -> {
                try {
                    // Any exception, such as a null AppState instance or a detached fragment, is
                    // swallowed, so the tap then does nothing.
                    AppState.getInstance()!!.muted = false
                    requireFragmentManager().popBackStack()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    private fun updateSignatureViews() {
        try {
            // Views change only when a stored signature existed; it is deleted and the blank
            // canvas and clear button replace the image and remove button.
            if (signatureManager.hasSignatureFor(mContext!!, cardId, templateId)){
                signatureManager.deleteSignatures(mContext!!, cardId, templateId)

                mContext.let {
                    mImageViewCanvas.setVisibility(View.GONE)
                    mSignatureCanvas.setVisibility(View.VISIBLE)
                    mTextViewRemoveSignature.setVisibility(View.GONE)
                    mClearCanvasButton.setVisibility(View.VISIBLE)
                }

            }
        } catch (e: java.lang.Exception) {
            Logger.error(e)
        }
    }

    /**
     * Runnable entry point that only adds the fullscreen flag again.
     */
    override fun run() {
        enterFullscreenMode()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop() {
        super.onStop()
        Logger.tag(TAG).log("onStop")

        // Puts back the standard bar and original toolbar insets before the screen returns to
        // portrait.
        restoreActionBarState()

        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onDestroy() {
        super.onDestroy()
        clearSystemUiVisibilityListener()
        // Called in onDestroy, so requireActivity throws if the fragment has already been detached
        // by then.
        clearFullscreenFlag(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        Logger.tag(TAG).log("onResume")

        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Reinstalled on every resume because onStop switched the bar back to the standard layout.
        showSignatureActionBar(true)
    }
}
