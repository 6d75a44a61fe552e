/*
 * Holds single sign-on settings parsed from JSON, including the activation links and the nested
 * card design, and parcels the whole tree. writeToParcel puts each nullable part behind a presence
 * int and writes the list items and the design through their own writeToParcel. createFromParcel
 * consumes the same sequence through the matching creators. The two methods must stay in step
 * field by field.
 */
package app.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Unlike the template classes, these parameters have no defaults, so each one must be supplied
 * when the object is built in code.
 */
data class SsoSettings(
    @field:Expose @field:SerializedName("force-sso") val forceSso: Boolean?,
    @field:Expose @field:SerializedName("sso-idp") val sourceIdp: String?,
    @field:Expose @field:SerializedName("sso-url") val ssoUrl: String?,
    @field:Expose @field:SerializedName("sso-enabled-email") val ssoEnabledEmail: String,
    @field:Expose @field:SerializedName("card-activation-info") val cardActivationInfo: List<ActionLink>?,
    @field:Expose @field:SerializedName("sso-card-design") val ssoCardDesign: SSOCardDesign?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SsoSettings> {
        override fun createFromParcel(parcel: Parcel): SsoSettings {
            // Order mirrors writeToParcel. The email may have been written as null when the JSON
            // parser left it unset, so it reads back as an empty string.
            return SsoSettings(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString() ?: "",
                if (parcel.readInt() == 0) null else {
                    // The count written ahead of the items sizes the list. Each item is then read
                    // in turn from the current parcel position.
                    val size = parcel.readInt()
                    val list = ArrayList<ActionLink>(size)
                    repeat(size) { list.add(ActionLink.CREATOR.createFromParcel(parcel)) }
                    list
                },
                if (parcel.readInt() == 0) null else SSOCardDesign.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<SsoSettings?> {
            return arrayOfNulls(size)
        }
    }

    fun getTemplate(): SSOCardDesign? = ssoCardDesign

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (forceSso == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (forceSso) 1 else 0) }
        parcel.writeString(sourceIdp)
        parcel.writeString(ssoUrl)
        parcel.writeString(ssoEnabledEmail)
        // The list is encoded as a presence int, then its size, then each link in order. Two links
        // give 1, 2, link, link. An empty list gives 1, 0 and reads back as an empty list, not
        // null.
        if (cardActivationInfo == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(cardActivationInfo.size)
            for (item in cardActivationInfo) {
                item.writeToParcel(parcel, flags)
            }
        }
        if (ssoCardDesign == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            ssoCardDesign.writeToParcel(parcel, flags)
        }
    }
}
