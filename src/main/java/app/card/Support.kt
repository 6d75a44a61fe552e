package app.card

import android.os.Parcel
import android.os.Parcelable
import serialization.ApiField
import serialization.ApiName

data class Support(
  @ApiField @ApiName("email")
  var email: String? = null,
  @ApiField @ApiName("phone")
  var phone: String? = null,
  @ApiField @ApiName("message")
  var message: String? = null,
  @ApiField @ApiName("type")
  var type: String? = null,
  @ApiField @ApiName("ref")
  var ref: String? = null,
  @ApiField @ApiName("title")
  var title: String? = null,
  @ApiField @ApiName("company")
  var company: String? = null,
  @ApiField @ApiName("role")
  var role: String? = null,
  @ApiField @ApiName("name")
  var name: String? = null,
) : Parcelable {

  override fun describeContents() = 0

  /**
   * The write order (email, phone, message, type, ref, title, company, role, name) must match the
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
  }

  class SupportCreator : Parcelable.Creator<Support> {
    /**
     * Reads feed the constructor by position, so they follow the field declaration order. A null
     * written for a field reads back as null.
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
