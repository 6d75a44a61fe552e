/*
 * Grants every identity card display permission by writing true under five fixed keys in the given
 * secure preferences store, covering barcode, name, picture, contact info and address, and
 * overwrites whatever was stored there before.
 */
package app.util

import android.content.Context

import app.prefs.SecurePreferences

class IdentityCardPrefs {
    fun allowIdentityFields(context: Context?, sharedPreferenceData: SecurePreferences) {
        sharedPreferenceData.putBoolean(context, "ID_CARD_SHOW_BAR_CODE_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_NAME_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_CONTACT_INFO_ALLOW", true)
        sharedPreferenceData.putBoolean(context, "IDENTITY_CARD_ADDRESS_ALLOW", true)
    }
}
