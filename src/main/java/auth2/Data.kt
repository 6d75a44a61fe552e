/*
 * Carries six string fields that Gson fills and that Android passes between components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must keep the same field order, because a
 * parcel is read back by position, not by name.
 */
package auth2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Data(

    @Expose
    @SerializedName("registered")
    @JvmField
    var registered: String = "",

    @Expose
    @SerializedName("credentials")
    @JvmField
    var credentials: String = "",

    @Expose
    @SerializedName("cards")
    @JvmField
    var cards: String = "",

    @Expose
    @SerializedName("photo")
    @JvmField
    var photo: String = "",

    @Expose
    @SerializedName("name")
    @JvmField
    var name: String = "",

    @Expose
    @SerializedName("auth-token")
    @JvmField var authToken: String = ""

): Parcelable {

    // Other names screens read "registered" under
    val registeredFlag: String get() = registered
    val alreadyExists: String get() = registered
    val alreadyLinked: String get() = registered
    val loginDialogOff: String get() = registered

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the fields in constructor order. Every property is a non-null String, so each
     * readString on the reading side gets a value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(registered)
        parcel.writeString(credentials)
        parcel.writeString(cards)
        parcel.writeString(photo)
        parcel.writeString(name)
        parcel.writeString(authToken)
    }

    companion object CREATOR : Parcelable.Creator<Data> {
        override fun createFromParcel(parcel: Parcel): Data {
            // Reads the six strings back in the order writeToParcel wrote them, mapping them by
            // position to registered through authToken. Each !! throws if a read returns null.
            return Data(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Gives Android an array of nulls to fill when it reads Data in bulk.
         */
        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
