/*
 * Holds a Gson-parsed object with "status", "regions" and "total-found" keys and carries it as a
 * Parcelable. writeToParcel writes status, totalFound and the region list in that order, and the
 * Parcel constructor reads them back in the same order. Only status and regions have getters.
 */
package app.region.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RegionsResponse() : Parcelable {
    @field:Expose @field:SerializedName("status") private var status: String? = null
    @field:Expose @field:SerializedName("regions") private var regions: MutableList<Region>? = null
    @field:Expose @field:SerializedName("total-found") private var totalFound: Int? = null

    /**
     * Always assigns a fresh ArrayList and fills it with readList, using Region's class loader to
     * rebuild each Region that writeList stored.
     */
    protected constructor(parcel: Parcel): this() {
        status = parcel.readValue(String::class.java.classLoader) as String?
        totalFound = parcel.readValue(Int::class.java.classLoader) as Int?
        regions = ArrayList<Region>().also { parcel.readList(it, Region::class.java.classLoader) }
    }

    fun getRegions(): MutableList<Region>? { return regions }

    fun getStatus(): String? { return status }

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(status)
        dest.writeValue(totalFound)
        dest.writeList(regions)
    }

    companion object CREATOR : Parcelable.Creator<RegionsResponse> {
        override fun createFromParcel(parcel: Parcel): RegionsResponse {
            return RegionsResponse(parcel)
        }

        override fun newArray(size: Int): Array<RegionsResponse?> {
            return arrayOfNulls(size!!)
        }

    }

}
