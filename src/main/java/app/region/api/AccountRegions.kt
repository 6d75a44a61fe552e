/*
 * Holds an email and a list of registered region strings, filled by Gson from the "email" and
 * "registered-regions" keys and passed between Android components as a Parcelable. Only
 * registeredRegions can be read from outside; email has no getter. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package app.region.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AccountRegions(@field:Expose @field:SerializedName("email") private val email: String?,
                     @field:Expose @field:SerializedName("registered-regions") val registeredRegions: ArrayList<String>?) : Parcelable {

    /**
     * Reads in the order writeToParcel writes: email first, then the registered regions list.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.createStringArrayList())


    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeStringList(registeredRegions)
    }

    companion object CREATOR : Parcelable.Creator<AccountRegions> {
        override fun createFromParcel(parcel: Parcel): AccountRegions {
            return AccountRegions(parcel)
        }

        override fun newArray(size: Int): Array<AccountRegions?> {
            return arrayOfNulls(size!!)
        }

    }

}
