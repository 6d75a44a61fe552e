/*
 * Copies one card's display data into SecurePreferences under ID_CARD_WIDGETS_* keys and then
 * starts the widget service. updateWidgetForCard finds the card matching the stored widget card id
 * and passes its index to updateWidget. updateWidget writes status flags, banner, names, barcode
 * and chosen field values, using isDeactivated to choose between SSO and card-design status.
 * Values for primary-1 and sec-1 are blanked when the card lacks them, so a previous card's values
 * don't linger.
 */
package cardwidget

import android.app.Activity
import android.content.Context
import app.card.Card
import app.card.FormField as Field
import app.dashboard.db.DashboardDatabase
import app.prefs.SecurePreferences
import app.util.AppUtils
import com.dorbedex.dorbedex.AppState
import com.dorbedex.dorbedex.Id123Application
import timber.log.Timber
import java.util.ArrayList

class CardWidgetUpdater {

    /**
     * Writes AppUtils.getBarcode(null). If that throws, the exception is logged and the same write
     * is attempted once more, and a second failure propagates to the calling thread.
     */
    private fun refreshBarcode(sharedPreferenceData: SecurePreferences) {
        try {
            sharedPreferenceData.putString(
                Id123Application.getInstance()!!.applicationContext, "ID_CARD_WIDGETS_BARCODE", AppUtils.getBarcode(null)
            )
        } catch (e: Exception) {
            Timber.e(e)
            sharedPreferenceData.putString(
                Id123Application.getInstance()!!.applicationContext, "ID_CARD_WIDGETS_BARCODE", AppUtils.getBarcode(null)
            )
        }
    }

    /**
     * Only cards whose forced-SSO flag is true can count as deactivated, meaning their token is
     * absent from the stored SSO tokens. Any exception is logged and counts as not deactivated.
     */
    private fun isDeactivated(card: Card, context: Context?): Boolean {
        try {
            // forceSso is turned into text and parsed, so only true in any letter case enables the
            // check, and a null ssoSettings skips it.
            if (card.ssoSettings != null && card.ssoSettings.forceSso.toString().toBoolean()) {
                val db = DashboardDatabase.getInstance(context)
                val tokens = db.allSsoTokens
                val token = db.getTokenByIid(card.iid)
                // Deactivated means the token looked up by the card's iid is not among all stored
                // SSO tokens.
                return !tokens.contains(token)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    fun updateWidget(context: Context?, mPosition: Int, mCardNameArrayList: ArrayList<Card>, sharedPreferenceData: SecurePreferences) {

        // context must be an Activity or null, because any other Context makes this cast throw.
        val mActivity = context as Activity?
        val card: Card = mCardNameArrayList[mPosition]
        sharedPreferenceData.putBoolean(context, "ID_CARD_WIDGETS_EXPIRED", java.lang.Boolean.valueOf(card.expired))

        // A deactivated card stores false. Otherwise cardActive is stored only when non-null, so a
        // null leaves the earlier value in place.
        if (isDeactivated(card, context)) {
            sharedPreferenceData.putBoolean(context, "ID_CARD_DEACTIVATED", false)
        } else if (card.cardDesign.cardActive != null) {
            sharedPreferenceData.putBoolean(context, "ID_CARD_DEACTIVATED", card.cardDesign.cardActive)
        }

        // isDeactivated runs again here and repeats its database queries. The banner comes from
        // the SSO invalid template when deactivated, else from the card design when non-null.
        if (isDeactivated(card, context)) {
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", card.ssoSettings.ssoCardDesign?.invalidSSOTemplate?.bannerText)
        } else if (card.cardDesign.bannerText != null) {
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_EXPIRED_DEACTIVATED", card.cardDesign.bannerText.toString())
        }

        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_INSTITUTE_NAME", card.instituteName)

        val ref = AppState.getInstance()
        ref?.isLoaded = java.lang.Boolean.valueOf(card.expirationTimeZone)

        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_CARD_ID", card.cardId)
        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_CARD_NAME", card.cardName)
        // The barcode is written now and again from a background thread, and whichever write lands
        // last is kept.
        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE", AppUtils.getBarcode(null))

        Thread {
            refreshBarcode(sharedPreferenceData)
        }.start()

        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE_TYPE", card.barcodeType)

        // These flags record whether each field group was written, so the blocks after the loop
        // can blank the ones that weren't.
        var periodFound = false
        var suffixFound = false
        val fields: List<Field> = card.fields

        // Fields with a null or unlisted key are ignored, and when two fields share a key the
        // later one overwrites the earlier values.
        for (field in fields) {
            if (field.key != null) {
                when (field.key) {
                    "primary-1" -> {
                        periodFound = true
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", field.label)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1", field.value)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", field.format)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE", field.type)
                    }
                    "sec-1" -> {
                        suffixFound = true
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", field.label)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", field.value)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", field.format)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_TYPE", field.type)
                    }
                    "thumb" -> sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_URL_PHOTO", field.value)
                    "barcode-id" -> {
                        // Unlike primary-1 and sec-1, the thumb and barcode-id keys are never
                        // blanked, so a card without them keeps the last stored values.
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE_ID_LABEL", field.label)
                        sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE_ID", field.value)
                    }
                }
            }
        }
        // Clear the widget values the card has no field for
        if (!suffixFound) {
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_LABEL", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_BARCODE_SEC_ID", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_DATE_FORMAT", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_SEC_ID_TYPE", "")
        }
        if (!periodFound) {
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_LABEL", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT", "")
            sharedPreferenceData.putString(context, "ID_CARD_WIDGETS_PRIMARY_1_TYPE", "")
        }
        // This runs only after every key above is written, and it receives the possibly null
        // Activity from the cast.
        AppUtils.startWidgetsService(mActivity)
    }

    /**
     * Rereads the stored widget card id on each pass, updates the first card whose cardId equals
     * it ignoring case, and stops. With no match, nothing is written. For example, a stored abc
     * with ids X and ABC updates index 1.
     */
    fun updateWidgetForCard(context: Context?, mCardNameArrayList: ArrayList<Card>, sharedPreferenceData: SecurePreferences) {
        for (currentIndex in mCardNameArrayList.indices) {
            val currentCardID = sharedPreferenceData.getString(context, "ID_CARD_WIDGETS_CARD_ID")
            if (mCardNameArrayList[currentIndex].cardId.equals(currentCardID, ignoreCase = true)) {
                updateWidget(context, currentIndex, mCardNameArrayList, sharedPreferenceData)
                break
            }
        }
    }
}
