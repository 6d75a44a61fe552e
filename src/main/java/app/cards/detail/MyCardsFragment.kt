/*
 * Shows the user's stored cards in a drag-to-reorder list, opens a detail screen for a tapped
 * card, and saves the new order after each drag. createContentView inflates the layout, binds
 * views through onViewCreated2, loads cards from the database into mCardArrayList, and shows
 * either the data or the empty panel. It then builds the adapter and touch helper over that same
 * list. Drags come back through onItemMoved, which reorders the list, renumbers positions,
 * notifies the adapter, and hands a copy to the shared view model on a background dispatcher. Taps
 * read from the same list, so its order must keep matching the rows.
 */
package app.cards.detail

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card.Card
import app.card.FormField
import app.card2.BaseProgressFragment
import app.card2.LanleRiaFragment
import app.card2.OrganisationSearchFragment2
import app.dashboard.DashboardViewModel
import app.dashboard.db.DashboardDatabase
import app.dashboard2.DashboardUtils
import app.prefs.SecurePreferences
import app.ui.CardListAdapter
import app.util.AppUtils
import app.util.LogEvent as CardEvent
import app.util.ItemMoveCallback
import app.util.ItemMoveListener
import io.id123.professionalid.R
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

class MyCardsFragment : BaseProgressFragment(), CardListAdapter.CardClickListener,
    ItemMoveListener {

    private lateinit var mRecyclerView: RecyclerView

    private var region: String? = null
    private lateinit var mContext: Context
    private lateinit var adapter: CardListAdapter
    private lateinit var mLnrData: LinearLayout
    private lateinit var mLnrNoData: LinearLayout
    private lateinit var mLnrMyCardsHeading: LinearLayout
    private lateinit var viewButton: TextView
    private lateinit var editButton: TextView
    private lateinit var toolbar : Toolbar

    private var mCardArrayList: ArrayList<Card> = arrayListOf()
    private var cache: SecurePreferences = SecurePreferences()
    private val dashboardUtils = DashboardUtils()
    /**
     * The owner is the activity, so this view model instance is shared with other fragments hosted
     * by the same activity.
     */
    private val viewModel: DashboardViewModel by viewModels({ requireActivity() })
    private val database = DashboardDatabase.getInstance(activity)

    /**
     * The adapter position indexes mCardArrayList directly. onItemMoved keeps that list in row
     * order, so a tap after a drag still opens the card shown in that row.
     */
    override fun onCardClick(position: Int) {
        val myCardsDetailFragment = MyCardsDetailFragment()
        val tag = MyCardsDetailFragment.getTag()
        val bundle = Bundle()
        val card = mCardArrayList[position]
        replaceFragment(myCardsDetailFragment, tag, bundle, card)
    }

    /**
     * Expects a non-null view. The toolbar is looked up in the activity layout, not in this
     * fragment's view. Each accessibility description joins a label string with a role string.
     */
    override fun onViewCreated2(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        mRecyclerView = view!!.findViewById(R.id.recycler_view)
        mLnrData = view.findViewById(R.id.lnrData)
        mLnrNoData = view.findViewById(R.id.lnrNoData)
        viewButton = view.findViewById(R.id.view_button)
        viewButton.setOnClickListener {
            openVisitCardFragment()
        }
        AppUtils.setAccessibilityDescription(
            viewButton,
            getString(R.string.visit_card_invitation) + getString(R.string.button)
        )
        editButton = view.findViewById(R.id.edit_button)
        editButton.setOnClickListener {
            openAddCardSearchFragment(view)
        }
        AppUtils.setAccessibilityDescription(
            editButton,
            getString(R.string.search_institution) + getString(R.string.button)
        )
        mLnrMyCardsHeading = view.findViewById(R.id.linear_select_institute_name)
        AppUtils.setAccessibilityDescription(
            mLnrMyCardsHeading,
            getString(R.string.my_cards_sub_heading) + getString(R.string.Heading)
        )
    }

    /**
     * Must call onViewCreated2 first, because setupToolbar uses the toolbar and the visibility
     * checks use the panels bound there.
     */
    override fun createContentView(inflater: LayoutInflater?,
                                   container: ViewGroup?,
                                   savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_my_cards, container, false)
        onViewCreated2(view)
        val title = getString(R.string.my_cards)
        setupToolbar(title)

        // Starts from an empty list and replaces the field, so the adapter built later gets the
        // freshly loaded cards.
        mCardArrayList = dashboardUtils.loadCardsFromStorage(requireContext(),database, arrayListOf())

        if (mCardArrayList.isEmpty()) {
            mLnrNoData.visibility = View.VISIBLE
            mLnrData.visibility = View.GONE
        } else {
            mLnrNoData.visibility = View.GONE
            mLnrData.visibility = View.VISIBLE
        }

        // Set before setupRecyclerView, which passes this context to the layout manager.
        mContext = requireActivity().applicationContext
        setupRecyclerView()

        if (!"exampleprobrand".equals("examplebrand", true)) {
            editButton.visibility = View.GONE
        }

        return view
    }

    fun openVisitCardFragment() {
        val visitCardFragment = LanleRiaFragment()
        AppUtils.replaceFragment(
            visitCardFragment,
            requireActivity(),
            LanleRiaFragment.getTag()
        )
    }

    fun openAddCardSearchFragment(view: View?) {
        val addCardSearchFragment = OrganisationSearchFragment2()
        // The search screen is pushed under the fixed tag "Search Directory".
        AppUtils.replaceFragment(addCardSearchFragment, requireActivity(), "Search Directory")
    }

    /**
     * The list is shifted by adjacent swaps. Moving index 1 to 3 in [A,B,C,D] swaps (1,2) then
     * (2,3), giving [A,C,D,B]. Moving 3 to 1 swaps (3,2) then (2,1), giving [A,D,B,C].
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Main.immediate runs without re-dispatch when already on the main thread, so the list and
        // adapter change before the touch helper reports the next move.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            // This static flag on DashboardViewModel is set on every move callback, before the
            // list is changed.
            DashboardViewModel.cardMoved = true
            try {
                Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} || Before onMove: ___________\n")
                // Logs field index 3 of each card. If a card has too few fields or a different
                // field type, the exception is caught and logged, so the move still goes ahead.
                for (card in mCardArrayList) Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} \n ${card.id} || ${card.type} || ${(card.fields[3] as FormField).value}")
            } catch (e: Exception) {
                Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} || Before onMove: ${e}\n")
            }
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(mCardArrayList, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(mCardArrayList, i, i - 1)
                }
            }

            // Card positions are stored 1-based
            for ((index, card) in mCardArrayList.withIndex())
                card.position = index + 1

            // This coroutine runs on the main thread, where the RecyclerView's adapter is updated.
            // The range passed is the same one used for the swaps above, so the adapter shifts
            // rows the same way the list was shifted.
            adapter.notifyItemMoved(fromPosition, toPosition)
            // The copy is taken on the main thread. The background logging and refresh then work
            // on a snapshot that later drags cannot change.
            val cards = ArrayList(mCardArrayList)
            // Logging and the refresh run off the main thread. Because lifecycleScope is used, the
            // work is cancelled if the fragment's lifecycle ends.
            withContext(Dispatchers.Default) {
                try {
                    Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} || After onMove: ___________\n")
                    for (card in cards) Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} \n ${card.id} || ${card.type} || ${(card.fields[3] as FormField).value}")
                } catch (e: Exception) {
                    Logger.instance.forTag("MyCardsFragment").log("${CardEvent.CARD_UPDATED.label} || After onMove: ${e}\n")
                }
                // Uses region when it is set. Otherwise it falls back to the string stored under
                // DEFAULT_REGION in SecurePreferences.
                viewModel.refreshCards(requireContext(),cards, database,
                    region ?: cache.getString2(
                        activity,
                        "DEFAULT_REGION"
                    ))
            }
        }
    }

    /**
     * The card is parcelled under ARGS_CARD, so the receiving fragment must read that key. The
     * transaction goes on the back stack under fragmentTitle, so Back returns to this list.
     */
    private fun replaceFragment(
        newFragment: Fragment,
        fragmentTitle: String,
        bundle: Bundle,
        card: Card
    ) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()

        bundle.putParcelable("ARGS_CARD", card)
        newFragment.setArguments(bundle)
        transaction.addToBackStack(fragmentTitle)
        transaction.replace(R.id.FragmentContainer, newFragment)
        transaction.commit()
    }

    private fun setupRecyclerView() {
        // The callback gets this fragment as its ItemMoveListener, which is how drags reach
        // onItemMoved.
        val callback: ItemTouchHelper.Callback = ItemMoveCallback(this)
        val touchHelper = ItemTouchHelper(callback)
        adapter = CardListAdapter(
            requireActivity(),
            mCardArrayList,
            this
        )
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = adapter
        // Attaching the touch helper last means drags can only start once the adapter and layout
        // manager are in place.
        touchHelper.attachToRecyclerView(mRecyclerView)
    }

    private fun setupToolbar(title: String?) {
        // Every action bar call uses safe calls, so a missing activity or action bar skips the
        // setup instead of failing.
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appCompatActivity?.supportActionBar?.setDisplayShowHomeEnabled(true)

        // The bold span covers the whole title, from 0 to its length. The toolbar's content
        // description gets the plain string, and the toolbar is marked as an accessibility
        // heading.
        val s: Spannable = SpannableString(title)
        s.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            s.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        appCompatActivity?.supportActionBar?.setTitle(s)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    companion object
}
