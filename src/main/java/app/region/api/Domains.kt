/*
 * Carries a web and an API domain string, parsed by Gson from "web" and "api". It is parcelled
 * with writeValue and readValue, so either value may be null. Region embeds it, so Region's Parcel
 * layout reads this class's layout back inside its own.
 */
package app.region.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Domains() : Parcelable {
    /**
     * Both fields default to empty strings under the no-arg constructor. A key missing from the
     * JSON therefore leaves "" rather than null.
     */
    @field:Expose @field:SerializedName("web") private var web: String? = ""
    @field:Expose @field:SerializedName("api") private var api: String? = ""

    protected constructor(parcel: Parcel): this() {
        web = parcel.readValue(String::class.java.classLoader) as String?
        api = parcel.readValue(String::class.java.classLoader) as String?
    }

    constructor(web: String?, api: String?): this() {
        this.web = web
        this.api = api
    }

    fun getApi(): String? { return api }
    fun getWeb(): String? { return web }

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(web)
        dest.writeValue(api)
    }

    companion object CREATOR : Parcelable.Creator<Domains> {
        override fun createFromParcel(parcel: Parcel): Domains {
            return Domains(parcel)
        }

        override fun newArray(size: Int): Array<Domains?> {
            return arrayOfNulls(size!!)
        }

    }

}
