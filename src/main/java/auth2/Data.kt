package auth2

import android.os.Parcel
import android.os.Parcelable
import lb.a_2
import lb.c_2

data class Data(

    @a_2
    @c_2("registered")
    var registered: String = "",

    @a_2
    @c_2("credentials")
    var credentials: String = "",

    @a_2
    @c_2("cards")
    var cards: String = "",

    @a_2
    @c_2("photo")
    var photo: String = "",

    @a_2
    @c_2("name")
    var name: String = "",

    @a_2
    @c_2("auth-token")
    var authToken: String = ""

): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the exact order createFromParcel reads them. Reordering either side
     * silently swaps the values.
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
        /**
         * The !! throws if a null string was read. writeToParcel only writes these non-null
         * properties.
         */
        override fun createFromParcel(parcel: Parcel): Data {
            return Data(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
