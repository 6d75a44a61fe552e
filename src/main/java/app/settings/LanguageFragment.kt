/*
 * Shows the language list: the layout's RecyclerView gets a vertical LinearLayoutManager and a
 * LanguageAdapter built from the host activity, under a bold toolbar title marked as an
 * accessibility heading. While the view is built, the language code of the current resource
 * configuration is copied into the companion, where getCurrentLanguage exposes it to other code.
 */
package app.settings

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card2.BaseProgressFragment
import app.ui.LanguageAdapter
import app.util.AppState
import app.util.AppUtils
import io.id123.professionalid.R

class LanguageFragment : BaseProgressFragment() {
    companion object {
        /**
         * Language code such as "en" from the last view creation; it stays empty until
         * createContentView has run once.
         */
        private var currentLanguage = ""
        @JvmField
        var screenName = "ChangeLanguage"
        fun getCurrentLanguage(): String {
            return currentLanguage
        }
    }


    private var recyclerView: RecyclerView? = null
    private lateinit var toolbar : Toolbar
    private var headingView: TextView? = null

    /**
     * Must run after onViewCreated2, which assigns recyclerView; before that the !! would throw.
     */
    private fun setupRecyclerView() {
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.adapter = LanguageAdapter(activity)
    }

    private fun setupToolbar(title: String) {
        val activity = activity as AppCompatActivity?
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        val sbTitle = SpannableString(title)
        sbTitle.setSpan(StyleSpan(Typeface.BOLD), 0, sbTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar?.title = sbTitle
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Gets all the views from Language fragment
     */
    override fun onViewCreated2(root: View?) {
        // The toolbar belongs to the host activity, not to root, so it is looked up there;
        // setupToolbar later depends on this lateinit being set.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        recyclerView = root!!.findViewById<RecyclerView>(R.id.recycler_view)
        headingView = root.findViewById(R.id.txtLanguageHeading)
        AppUtils.setAccessibilityDescription(
            headingView,
            getString(R.string.language_fragment_note) + " Heading"
        )
        // Only the language part of the configuration's locale is kept, so two regional variants
        // of one language give the same value.
        currentLanguage = resources.configuration.locale.language
    }


    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Order matters: views are bound first, then the toolbar and list that use them are set
        // up; the menu is enabled so onCreateOptionsMenu can clear it.
        val root = inflater!!.inflate(
            R.layout.fragment_language,
            container, false
        )
        onViewCreated2(root)
        onPostResume()
        val title = requireActivity().resources.getString(R.string.language)
        setupToolbar(title = title)
        setHasOptionsMenu(true)
        setupRecyclerView()
        AppState.debugEnabled = false
        AppState.animationEnabled = false
        return root
    }

    /**
     * Clearing first leaves this screen without any menu items that the activity or earlier
     * fragments added.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPostResume() {
    }

}
