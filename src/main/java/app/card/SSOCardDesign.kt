/*
 * Wraps an optional InvalidSSOTemplate under the "invalid-sso-template" JSON key, and parcels it
 * by delegating to the template's own write and read methods.
 */
package app.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SSOCardDesign (
    @field:Expose @field:SerializedName("invalid-sso-template") val invalidSSOTemplate: InvalidSSOTemplate? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SSOCardDesign> {
        override fun createFromParcel(parcel: Parcel): SSOCardDesign {
            return SSOCardDesign(
                if (parcel.readInt() == 0) null else InvalidSSOTemplate.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<SSOCardDesign?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Both getters return the same property.
     */
    fun getInvalidTemplate(): InvalidSSOTemplate? = invalidSSOTemplate

    fun getSsoTemplate(): InvalidSSOTemplate? = invalidSSOTemplate

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A 0 marks a missing template. Otherwise a 1 is followed by the template's fields, which
        // createFromParcel reads back by calling InvalidSSOTemplate.createFromParcel on the same
        // parcel.
        if (invalidSSOTemplate == null) parcel.writeInt(0) else { parcel.writeInt(1); invalidSSOTemplate.writeToParcel(parcel, flags) }
    }
}
