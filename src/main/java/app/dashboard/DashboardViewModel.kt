/*
 * Holds the dashboard's card list and connects trigger LiveData to DashboardRepository requests.
 * Each private MutableLiveData trigger is mapped with switchMap, so posting a value to it starts a
 * new repository call whose result is exposed as LiveData; of these mapped results only
 * searchResponse is public. Card persistence merges incoming cards with positions already saved in
 * the database, sorts and renumbers them, then writes them as JSON for one client site. The
 * companion flags cardMoved and movedCardId pick the merge branch and are cleared once used, and
 * refreshCards publishes a list to observers after a one-second delay.
 */
package app.dashboard

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.api.ApiHelper
import app.api.UserRequest
import app.card.Card
import app.card.FormField
import app.dashboard.db.DashboardDatabase
import app.dashboard.repository.DashboardRepository
import app.dashboard2.DashboardUtils
import model.CredentialRequest
import model.CredentialResponse
import model.LocksResult
import model.PlacesResult
import app.network.ProximityUnlockBodyData
import model.UnlockResult
import app.storage.CardStorage
import app.util.LockType
import app.util.LogEvent as LogCategory
import logging.Logger
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {
    private var selectedCard : Card? = null
    private val cardStorage = CardStorage()
    private val dashboardUtils = DashboardUtils()
    private val _extras = HashMap<String, Any>()
    private val cardHelper = ApiHelper()
    private val cardSync = ApiHelper()

    private val _loading = MutableLiveData(false)
    private var allCards = ArrayList<Card>()
    private val _cards = MutableLiveData<List<Card>>()

    // user data updates
    private val userDataUpdate = MutableLiveData<UserRequest>()

    /**
     * Because these live in the companion object, every instance shares them and they outlive a
     * single ViewModel; storeCardWithFieldsData reads them and resets them after one use.
     */
    companion object {
        private var cachedRegion = ""
        var cardMoved = false
        var movedCardId = ""
    }

// fieldsLiveData LiveData (unlock or lock) -----------------------------------------------------------------------------------------------

    private val _fieldsLiveData = MutableLiveData<ProximityUnlockBodyData>()
    /**
     * switchMap drops the previous repository LiveData whenever a new body is posted, and the
     * mapping only runs while this result has an active observer.
     */
    private val fieldsResults : LiveData<UnlockResult> = _fieldsLiveData.switchMap {
        DashboardRepository.proximityUnlock(proximityUnlockBodyData = it)
    }

// refreshTrigger LiveData (Places) -----------------------------------------------------------------------------------------------

    private val _refreshTrigger = MutableLiveData<Boolean>()
    /**
     * The Boolean itself is ignored, so posting either true or false triggers a fresh getPlaces
     * call.
     */
    private val _refreshResult : LiveData<PlacesResult> = _refreshTrigger.switchMap { _ ->
        DashboardRepository.getPlaces()
    }

// positionTrigger LiveData (locks) -----------------------------------------------------------------------------------------------

    private val _positionTrigger = MutableLiveData<Int>()
    /**
     * The posted Int is passed straight through as the place id for the locks request.
     */
    private val _positionResult : LiveData<LocksResult> = _positionTrigger.switchMap { positionId ->
        DashboardRepository.getLocksByPlaceId(id = positionId)
    }

    private val positionLiveData = MutableLiveData<Int>()
    // Fields LiveData -----------------------------------------------------------------------------------------------
    private val _fields = MutableLiveData<Pair<Int,ProximityUnlockBodyData>>()
    /**
     * Despite the lambda name this is a Pair: first is the id and second the request body given to
     * unlockById.
     */
    private val _fieldsResults : LiveData<UnlockResult> = _fields.switchMap { triple ->
        DashboardRepository.unlockById(triple.first,triple.second)
    }

    private var sortOrder : LockType = LockType.NONE
    private var selectedIndex = -1

    // SearchResults LiveData -----------------------------------------------------------------------------------------------

    private val _search = MutableLiveData<Pair<String,CredentialRequest>>()
    val searchResponse : LiveData<CredentialResponse> = _search.switchMap { search ->
        DashboardRepository.getUserCredentials(search.first,search.second)
    }

// store the card list as JSON for the given client site ---------------------------------------------------------------
    private fun storeCardFieldsJson(cardFields:ArrayList<Card>, dashboardHelper: DashboardDatabase, clientSite: String) {
        // Serialises the whole list with a default Gson instance into a JSON array.
        val jsonSting = GsonBuilder().create().toJsonTree(cardFields).asJsonArray
        // Existing records for this client site are deleted before the insert, so each site keeps
        // only the newest stored list.
        dashboardHelper.deleteRegionRecords("iDeeDashboardCardFieldsJsonInfo",clientSite)
        dashboardHelper.insertCardFieldsJson(jsonSting,clientSite)
    }

    fun selectCard(card: Card?) {
        selectedCard = card
    }

    /**
     * dashboardHelper and clientSite must be non-null, otherwise the !! operators throw; cardList
     * holds the positions previously saved to storage.
     */
    fun storeCardWithFieldsData(context: Context?, mCardWithFieldsArrayList: ArrayList<Card>, dashboardHelper: DashboardDatabase?, clientSite: String?) {
        val cardList = dashboardUtils.loadCardsFromStorage(context,dashboardHelper!!, ArrayList<Card>())
        val finalList = ArrayList<Card>()
        val listMap = HashMap<String, Int>()
        // if a card was moved, store the current list as it is without merging saved positions
        if(cardMoved) {
            Logger.tag("DashboardViewModel").log(LogCategory.CARD_UPDATED.label + " || storeCardWithFieldsData || Card Moved:  ___________\n")
            cardMoved = false
            // In this branch the list is stored in its incoming order with its incoming positions,
            // without sorting or renumbering.
            storeCardFieldsJson(mCardWithFieldsArrayList,dashboardHelper,clientSite!!)
        }
        else{
            if(movedCardId != ""){
                Logger.tag("DashboardViewModel").log(LogCategory.CARD_UPDATED.label + " || storeCardWithFieldsData || card updated:  ___________\n")
                // set the card position with its previous position
                for(cardDB in cardList) {
                    val key = cardDB.cardId
                    val pos = cardDB.position
                    listMap[key] = pos
                }
                for(card in mCardWithFieldsArrayList) {
                    if (listMap.containsKey(card.cardId)) {
                        // Cards found in storage keep their saved position, while new cards get 0,
                        // which sorts them ahead of saved cards because renumbered positions start
                        // at 1.
                        card.position = listMap[card.cardId] ?: 0
                    } else {
                        card.position = 0
                    }
                    // The moved card gets -1 so it sorts first, even ahead of new cards; for
                    // example, saved A=1, B=2 plus new C and moved B gives B=-1, C=0, A=1, then 1,
                    // 2, 3 after renumbering.
                    if(card.cardId == movedCardId) {card.position = -1 }
                    finalList.add(card)
                }
                // Cleared here so that later calls fall back to the plain merge branch.
                movedCardId =""

            }
            else{
                Logger.tag("DashboardViewModel").log(LogCategory.CARD_UPDATED.label + " || storeCardWithFieldsData || list from API:  ___________\n")
                // we can not override from current list, we need to replace only new info and keep position change.
                // get position info
                for(cardDB in cardList) {
                    val key = cardDB.cardId
                    val pos = cardDB.position
                    listMap[key] = pos
                }
                // add saved position
                for(card in mCardWithFieldsArrayList) {
                    if (listMap.containsKey(card.cardId)) {
                        // Example: saved A=1, B=2 and incoming B, A, C become B=2, A=1, C=0, which
                        // sort to C, A, B and are renumbered 1, 2, 3.
                        card.position = listMap[card.cardId] ?: 0
                    } else {
                        card.position = 0
                    }
                    finalList.add(card)
                }
            }
            // sort by position and renumber the cards starting at 1
            sortCardsByPosition(finalList)
            storeCardFieldsJson(finalList,dashboardHelper,clientSite!!)
        }
    }

    private fun sortCardsByPosition(finalList: ArrayList<Card>) {
        try {
            // The subtraction comparator orders positions in ascending order, and cards with equal
            // positions keep their incoming order because the sort is stable.
            finalList.sortWith { card, card2 -> card.position - card2.position } //sorting in ascending order
        }
        catch (e : Exception) {}
        var j = 1
        for(card in finalList){
            // Positions are rewritten to a contiguous run of 1 to n; for example, -1, 0, 0, 3
            // becomes 1, 2, 3, 4.
            card.position = j++
        }
    }
//--------------------------------------------------------------------------------------------------------------------------------------

    // Loading LiveData -----------------------------------------------------------------------------------------------
    fun getCards() = _cards as LiveData<List<Card>>
    fun getLoading() = _loading

    fun refreshCards(
        context: Context,
        mCardWithFieldsArrayList: ArrayList<Card>,
        databaseHelperDashBoardInfo: DashboardDatabase,
        region:String,
        updatedCardId:String = "",
        notify: Boolean = false
    ) {
        try {
            Logger.tag("DashboardViewModel").log(LogCategory.CARD_UPDATED.label + " || refreshCards: ___________\n")
            // Logs each card's position, id and the value of its fourth field; a card with fewer
            // than four fields, or a non-FormField there, throws and ends the logging loop early.
            for (item in mCardWithFieldsArrayList) {
                Logger.tag("MyCardsFragment").log(
                    LogCategory.CARD_UPDATED.label + " \n "
                            + item.position + " || "
                            + item.cardId + " || "
                            + (item.fields[3] as FormField).value
                )
            }
        } catch (e: Exception) {
            // The catch only stops logging, so the cards are still posted and stored below.
            Logger.tag("MyCardsFragment").log(LogCategory.CARD_UPDATED.label + " || refreshCards: $e\n")
        }
        // Posting happens on a background coroutine after one second, and postValue hands the list
        // to observers on the main thread; the store call below does not wait for it, and the post
        // is skipped if the ViewModel is cleared before the delay ends.
        viewModelScope.launch(Dispatchers.Default) {
            delay(1000)
            _cards.postValue(mCardWithFieldsArrayList)

        }
        // Persists the list through dashboardUtils on the caller's thread, using region as the
        // site key.
        dashboardUtils.storeCardWithFields(context, mCardWithFieldsArrayList, databaseHelperDashBoardInfo,region)
    }

}
