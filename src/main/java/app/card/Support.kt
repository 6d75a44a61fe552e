/*
 * Holds a set of optional contact and text fields that Gson maps by their serialized names and
 * that Android can pass between components as a Parcelable. writeToParcel flattens the fields into
 * a Parcel. SupportCreator, exposed through the static CREATOR field, rebuilds an instance by
 * reading the fields back in the same order.
 */
package app.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Support(
  @Expose @SerializedName("email")
  var email: String? = null,
  @Expose @SerializedName("phone")
  var phone: String? = null,
  @Expose @SerializedName("message")
  var message: String? = null,
  @Expose @SerializedName("type")
  var type: String? = null,
  @Expose @SerializedName("ref")
  var ref: String? = null,
  @Expose @SerializedName("title")
  var title: String? = null,
  @Expose @SerializedName("company")
  var company: String? = null,
  @Expose @SerializedName("role")
  var role: String? = null,
  @Expose @SerializedName("name")
  var name: String? = null,
  @Expose @SerializedName("website")
  var website: String? = null,
) : Parcelable {

  override fun describeContents() = 0

  /**
   * The write order (email, phone, message, type, ref, title, company, role, name, website) must match the
   * read order in createFromParcel. Swapping either side silently moves values into the wrong
   * fields.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(this.email)
    out.writeString(this.phone)
    out.writeString(this.message)
    out.writeString(this.type)
    out.writeString(this.ref)
    out.writeString(this.title)
    out.writeString(this.company)
    out.writeString(this.role)
    out.writeString(this.name)
    out.writeString(this.website)
  }

  class SupportCreator : Parcelable.Creator<Support> {
    /**
     * Arguments are positional, so each readString fills the next constructor parameter in
     * declaration order. A null written for any field reads back as null, so unset fields survive
     * the round trip.
     */
    override fun createFromParcel(`in`: Parcel) = Support(
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString()
    )

    override fun newArray(size: Int): Array<Support?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Support> =
      SupportCreator()
  }
}
