/*
 * Shows a terms and conditions page in a WebView, with the base class's progress shown while a
 * page loads. On agreement it replaces itself with CardDetailFormFragment, passing on the card
 * name, select position, organization and card info. createContentView binds the views, attaches
 * the agree click listener, styles the toolbar, reads the arguments and then loads the URL. The
 * agree menu item is hidden by onPrepareOptionsMenu, so the agree layout view is the visible way
 * to continue.
 */
package app.card2

import timber.log.Timber
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.dorbedex.dorbedex.BaseActivity as BaseActivity2

import io.id123.professionalid.R

import model.Organization
import app.util.AppUtils
import app.util.AppUtils2
import app.card.CardInfo

class TermsConditionsFragment : BaseProgressFragment(), View.OnClickListener {

	/**
	 * URL of the page to show. loadArguments replaces the empty default with null when the
	 * TERMS_CONDITION key is missing, and loadWebPage then loads nothing.
	 */
	private var termsCondition: String? = ""
	private var cardName: String? = ""
	private var selectDataPosition: String? = ""
	private var organization: Organization? = null
	private var cardInfo: CardInfo? = null
	/**
	 * Created in createContentView and filled by replaceFragment. replaceFragment dereferences it
	 * with !!, so an agreement before createContentView has run would throw.
	 */
	private var cardBundle: Bundle? = null
	private var agreeMenuContainer: LinearLayout? = null

	private var webView: WebView? = null
	private lateinit var toolbar: Toolbar

	private fun loadArguments() {
		if (arguments != null) {
			termsCondition = requireArguments().getString("TERMS_CONDITION")
			cardName = requireArguments().getString("CARD_NAME")
			selectDataPosition = requireArguments().getString("SELECT_DATA_POSITION")
			organization = requireArguments().getParcelable("ORGANIZATION_MODEL")
		}
	}

	/**
	 * Writes the four values into the given bundle, sets it as the new fragment's arguments and
	 * commits a replace of FragmentContainer on the back stack, so Back returns to this page. If
	 * the activity is null, the bundle is still filled but no transaction is made.
	 */
	private fun replaceFragment(
		fragment: Fragment, backStackName: String, bundle: Bundle?,
		selectDataPosition: String?, cardName: String?, organizationModel: Organization?, cardInfo: CardInfo?
	) {
		val fm = activity?.supportFragmentManager
		val ft = fm?.beginTransaction()
		bundle!!.putString("CARD_NAME", cardName)
		bundle.putString("SELECT_DATA_POSITION", selectDataPosition)
		bundle.putParcelable("ORGANIZATION_MODEL", organizationModel)
		bundle.putParcelable("CARD_INFO_CARD", cardInfo)
		fragment.arguments = bundle
		ft?.addToBackStack(backStackName)
		ft?.replace(R.id.FragmentContainer, fragment)
		ft?.commit()
	}

	@SuppressLint("SetJavaScriptEnabled")
	private fun loadWebPage(webView: WebView?, url: String?) {
		try {
			webView!!.settings
			webView.settings.setSupportMultipleWindows(true)
			webView.webChromeClient = AppUtils.createWebChromeClient()
			webView.webViewClient = object : WebViewClient() {
				override fun onPageFinished(view: WebView, url: String) {
					onFinish()
				}

				override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
					onPrepare()
					setDialogCancelable(true)
				}
			}

			AppUtils2.configureWebSettings(webView.settings)
			// Set after configureWebSettings, so it overrides any cache mode that call chose. When
			// offline, the next line switches to cached content when it is available and falls
			// back to the network otherwise.
			webView.settings.cacheMode = WebSettings.LOAD_DEFAULT


			if (!AppUtils.isNetworkConnected(activity)) {
				webView.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
			}
			webView.settings.javaScriptCanOpenWindowsAutomatically = true
			if (url != null) {
				webView.loadUrl(url)
			}
		} catch (e: Exception) {
			Timber.e(e)
		}
	}


	private fun setupToolbar() {
		(activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		(activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
		val spannableString = SpannableString(getString(R.string.terms_and_conditions_amp))
		spannableString.setSpan(
			StyleSpan(Typeface.BOLD),
			0,
			spannableString.length,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		(
				(activity as AppCompatActivity?
				)?.supportActionBar
		)!!.setTitle(spannableString)
		toolbar.contentDescription = getString(R.string.terms_and_conditions_amp)
		ViewCompat.setAccessibilityHeading(toolbar, true)
	}

	override fun onViewCreated2(view: View?) {
		toolbar = requireActivity().findViewById(R.id.toolbar)
		webView = view?.findViewById<WebView>(R.id.web_view_add_request)!!
		agreeMenuContainer = view!!.findViewById(R.id.linear_agree_button)
	}

	override fun createContentView(
		inflater: LayoutInflater?, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val mView = inflater!!.inflate(R.layout.fragment_terms_and_condition, container, false)

		onViewCreated2(mView)
		// Called directly to attach the agree click listener; it relies on agreeMenuContainer, so
		// it must run after onViewCreated2.
		onPostResume()
		setupToolbar()
		onStart2()
        BaseActivity2.setScreenFlag(false)
		cardBundle = Bundle()
		loadArguments()
        // Lays the page out at its own wide width and zooms out so the whole width fits on screen.
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
		loadWebPage(webView, termsCondition)
		setHasOptionsMenu(true)
		return mView
	}

	override fun onPostResume() {
		agreeMenuContainer!!.setOnClickListener(this)
	}

	override fun onClick(view: View) {
		if (view.id == R.id.linear_agree_button) {
			replaceFragment(
				CardDetailFormFragment(), CardDetailFormFragment.CARD_CREATE_FIELD,
				cardBundle, selectDataPosition, cardName, organization, cardInfo
			)
		}
	}

	@Deprecated("Deprecated in Java")
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		menu.clear()
		inflater.inflate(R.menu.fragment_terms_condition, menu)
		super.onCreateOptionsMenu(menu, inflater)
		AppUtils.styleMenuItems(activity, menu)
	}

	/**
	 * The superclass result is returned even when the agree item was handled here.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.agree_menu_item) {
			replaceFragment(
				CardDetailFormFragment(), CardDetailFormFragment.CARD_CREATE_FIELD,
				cardBundle, selectDataPosition, cardName, organization, cardInfo
			)
		}
		return super.onOptionsItemSelected(item)
	}

	@Deprecated("Deprecated in Java")
	override fun onPrepareOptionsMenu(menu: Menu) {
		// The agree item inflated in onCreateOptionsMenu is hidden every time the menu is
		// prepared, and its title is still tinted white.
		val itemToDisable = menu.findItem(R.id.agree_menu_item)
		itemToDisable.isVisible = false
		val s = SpannableString(itemToDisable.title)
		s.setSpan(ForegroundColorSpan(resources.getColor(R.color.white)), 0, s.length, 0)
		itemToDisable.title = s

		super.onPrepareOptionsMenu(menu)
	}

	companion object {
		private var fragmentTag = "TermsConditions"
	}
}
