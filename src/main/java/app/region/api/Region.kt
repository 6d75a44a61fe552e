/*
 * Describes one region as an abbreviation, a name and a Domains object, parsed by Gson and passed
 * around as a Parcelable. writeToParcel and the Parcel constructor use writeValue and readValue
 * for abbr, then name, then domains, and the two must keep that order. A Region built with no
 * arguments starts with empty strings and an empty Domains.
 */
package app.region.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Region() : Parcelable {
    @field:Expose @field:SerializedName("abbr") var abbr: String? = ""
    @field:Expose @field:SerializedName("name") var name: String? = ""
    @field:Expose @field:SerializedName("domains") var domains: Domains? = Domains()

    /**
     * Returns the same value as the name property.
     */
    fun getRegionName(): String? = name

    /**
     * Reads domains with the Domains class loader, because writeValue stores a Parcelable tagged
     * with its class name and readValue needs that loader to rebuild it.
     */
    protected constructor(parcel: Parcel): this() {
        abbr = parcel.readValue(String::class.java.classLoader) as String?
        name = parcel.readValue(String::class.java.classLoader) as String?
        domains = parcel.readValue(Domains::class.java.classLoader) as Domains?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(abbr)
        dest.writeValue(name)
        dest.writeValue(domains)
    }

    companion object CREATOR : Parcelable.Creator<Region> {
        override fun createFromParcel(parcel: Parcel): Region {
            return Region(parcel)
        }

        override fun newArray(size: Int): Array<Region?> {
            return arrayOfNulls(size!!)
        }

    }

}
