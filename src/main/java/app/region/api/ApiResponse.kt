/*
 * Maps a JSON object with "status", "code", "message" and "data" keys, where data is an
 * AccountRegions, and lets it travel as a Parcelable. Fields are private and are set only by Gson
 * reflection or by the Parcel constructor. Callers read them through the getters or the
 * accountRegions property.
 */
package app.region.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApiResponse() : Parcelable {
    @field:Expose @field:SerializedName("status") private var status: String? = null
    @field:Expose @field:SerializedName("code") private var code: String? = null
    @field:Expose @field:SerializedName("message") private var message: String? = null
    @field:Expose @field:SerializedName("data") private var data: AccountRegions? = null

    constructor(parcel: Parcel) : this() {
        status = parcel.readString()
        code = parcel.readString()
        message = parcel.readString()
        // Uses AccountRegions' class loader so readParcelable can find its CREATOR. It is read
        // last because writeToParcel writes data last.
        data = parcel.readParcelable(AccountRegions::class.java.classLoader)
    }

    fun getCode(): String? { return code }
    fun getData(): AccountRegions? { return data }
    /**
     * Returns the same object as getData().
     */
    val accountRegions: AccountRegions? get() = data
    fun getMessage(): String? { return message }
    fun getStatus(): String? { return status }

    override fun describeContents(): Int { return 0 }

    /**
     * Writes status, code, message and data in this order. The Parcel constructor reads the same
     * four in the same order, so the two must stay aligned.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(code)
        parcel.writeString(message)
        parcel.writeParcelable(data, flags)
    }

    companion object CREATOR : Parcelable.Creator<ApiResponse> {
        override fun createFromParcel(parcel: Parcel): ApiResponse {
            return ApiResponse(parcel)
        }

        override fun newArray(size: Int): Array<ApiResponse?> {
            return arrayOfNulls(size!!)
        }

    }

}
