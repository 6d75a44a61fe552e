/*
 * Keeps two stored card-id lists in SecurePreferences: "CARD_ID_FOR_ANIMATION" for cards that
 * animate, and "CARD_ID_FOR_NOT_ANIMATION" for cards taken out of animation.
 * updateAnimationCardIds rebuilds the first list from the cards of the stored default region,
 * minus the second list. updateCardAnimationState moves one card between the two lists. Lists are
 * read with getRegionList and written with putStringList. Each write first passes through a
 * HashSet, so entries are unique but their order is not kept.
 */
package app.util

import android.content.Context
import app.card.Card
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences

class CardAnimationStore {
    @Throws(IndexOutOfBoundsException::class)
    fun updateAnimationCardIds(
        mContext: Context?,
        sharedPreferenceData: SecurePreferences,
        dao: DashboardDatabase?
    ) {
        // With no database, or with no cards for the region, nothing is written and any earlier
        // animation list stays as it was.
        if (dao != null) {
            var newAnimationCards: ArrayList<String> = arrayListOf()
            var newNotAnimationCards: ArrayList<String> = arrayListOf()

            if (sharedPreferenceData.getRegionList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                newNotAnimationCards.addAll(sharedPreferenceData.getRegionList("CARD_ID_FOR_NOT_ANIMATION"))
            }

            val cards: ArrayList<Card> =
                dao.getCards(
                    sharedPreferenceData.getString2(mContext, "DEFAULT_REGION")
                )

            if (cards.size > 0) {
                for (cardIndex in cards.indices) {
                    val cardId: String = cards[cardIndex].id
                    // Example: cards a, b and c, with b in the opt-out list, give the stored
                    // animation list {a, c}.
                    if (!newNotAnimationCards.contains(cardId)) {
                        newAnimationCards.add(cardId)
                    }
                }

                val uniqueAnimationSet: HashSet<String> = HashSet(newAnimationCards)
                newAnimationCards.clear()
                newAnimationCards.addAll(uniqueAnimationSet)
                sharedPreferenceData.putStringList(
                    mContext,
                    "CARD_ID_FOR_ANIMATION",
                    ArrayList(newAnimationCards)
                )
            }
        }
    }

    fun updateCardAnimationState(
        mContext: Context?,
        cardId: String,
        isAnimationEnabled: Boolean,
        sharedPreferenceData: SecurePreferences
    ) {
        // Toggles are ignored until an animation list has been stored, for example by
        // updateAnimationCardIds.
        if (sharedPreferenceData.getRegionList("CARD_ID_FOR_ANIMATION") != null) {
            // The stored opt-out list is updated: disabling adds cardId, enabling removes it.
            var newNotAnimationCards: ArrayList<String> = arrayListOf()
            if (sharedPreferenceData.getRegionList("CARD_ID_FOR_NOT_ANIMATION") != null) {
                newNotAnimationCards.addAll(sharedPreferenceData.getRegionList("CARD_ID_FOR_NOT_ANIMATION"))
            }
            var newAnimationCards: ArrayList<String> =
                ArrayList(sharedPreferenceData.getRegionList("CARD_ID_FOR_ANIMATION"))

            // ArrayList.remove drops only the first match, and add may repeat an id; the HashSet
            // passes below remove such repeats before saving.
            if (!isAnimationEnabled) {
                newAnimationCards.remove(cardId)
                newNotAnimationCards.add(cardId)
            } else {
                newAnimationCards.add(cardId)
                newNotAnimationCards.remove(cardId)
            }

            val uniqueNotAnimation: HashSet<String> = HashSet(newNotAnimationCards)
            newNotAnimationCards.clear()
            newNotAnimationCards.addAll(uniqueNotAnimation)
            sharedPreferenceData.putStringList(
                mContext,
                "CARD_ID_FOR_NOT_ANIMATION",
                ArrayList(newNotAnimationCards)
            )

            val uniqueAnimation: HashSet<String> = HashSet(newAnimationCards)
            newAnimationCards.clear()
            newAnimationCards.addAll(uniqueAnimation)
            sharedPreferenceData.putStringList(
                mContext, "CARD_ID_FOR_ANIMATION",
                ArrayList(newAnimationCards)
            )
        }
    }
}
