package f5

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Keeps what a card form step (the fragment passed in) entered, for the step that submits the
 * card. The first commit's CardFormFragment.cardHelper is never given a CardSaver, so nothing
 * reads these yet.
 */
class CardSaver {
    var savedValues: Map<String, String?> = emptyMap()
        private set

    fun saveCard(
        context: Context?,
        firstName: String?,
        middleName: String?,
        lastName: String?,
        additionalInfo: String?,
        selectedCountry: String?,
        location: String?,
        mainIssuanceType: String?,
        fragment: Fragment,
        photoData: String?
    ) {
        savedValues = mapOf(
            "first-name" to firstName, "middle-name" to middleName, "last-name" to lastName,
            "additional-info" to additionalInfo, "country" to selectedCountry, "location" to location,
            "issuance-type" to mainIssuanceType, "photo" to photoData
        )
    }
}
