/*
 * Holds a card template's styling and status flags as parsed from JSON, and carries them through
 * an Android Parcel. Gson fills the constructor properties from their hyphenated keys, and the
 * getters expose a subset of them under display-oriented names. writeToParcel and createFromParcel
 * share one fixed field order. Every nullable number or flag is preceded by a presence int, so
 * null survives the round trip.
 */
package app.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null rather than a placeholder. Callers must handle null from each getter.
 */
data class InvalidSSOTemplate (
    @field:Expose @field:SerializedName("card-bodyview-bg-color") val cardBodyviewBgColor: String? = null,
    @field:Expose @field:SerializedName("card-bodyview-label-color") val cardBodyviewLabelColor: String? = null,
    @field:Expose @field:SerializedName("card-tint") val cardTint: Double? = null,
    @field:Expose @field:SerializedName("card-bg-color") val cardBgColor: String? = null,
    @field:Expose @field:SerializedName("card-label-color") val cardLabelColor: String? = null,
    @field:Expose @field:SerializedName("banner-text") val bannerText: String? = null,
    @field:Expose @field:SerializedName("banner-bg-color") val bannerBgColor: String? = null,
    @field:Expose @field:SerializedName("banner-label-color") val bannerLabelColor: String? = null,
    @field:Expose @field:SerializedName("card-active") val cardActive: Boolean? = null,
    @field:Expose @field:SerializedName("card-animation") val cardAnimation: Boolean? = null,
    @field:Expose @field:SerializedName("under-moderation") val underModeration: Boolean? = null,
    @field:Expose @field:SerializedName("signature") val signature: Boolean? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<InvalidSSOTemplate> {
        override fun createFromParcel(parcel: Parcel): InvalidSSOTemplate {
            // Reads values in exactly the order writeToParcel wrote them; any mismatch shifts
            // every later read. For each nullable number or flag, a leading int of 0 means null
            // and nothing else follows.
            return InvalidSSOTemplate(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<InvalidSSOTemplate?> {
            return arrayOfNulls(size)
        }
    }

    // The dashboard reads the template as the look of an inactive card: details shown while the
    // card is active, the animation, the tint as opacity and the banner as the label.
    fun getShowDetails(): Boolean? = cardActive

    fun getShowAnimation(): Boolean? = cardAnimation

    /**
     * Returns the tint unchanged, with no clamping or scaling to an opacity range.
     */
    fun getOpacity(): Double? = cardTint

    fun getLabelText(): String? = bannerText

    fun getLabelTextColor(): String? = bannerLabelColor

    fun getLabelBgColor(): String? = bannerBgColor

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cardBodyviewBgColor)
        parcel.writeString(cardBodyviewLabelColor)
        if (cardTint == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeDouble(cardTint) }
        parcel.writeString(cardBgColor)
        parcel.writeString(cardLabelColor)
        parcel.writeString(bannerText)
        parcel.writeString(bannerBgColor)
        parcel.writeString(bannerLabelColor)
        // A Boolean takes two ints: true writes 1 then 1, false writes 1 then 0, and null writes
        // only 0. createFromParcel turns the second int back into a Boolean by comparing it with
        // zero.
        if (cardActive == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (cardActive) 1 else 0) }
        if (cardAnimation == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (cardAnimation) 1 else 0) }
        if (underModeration == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (underModeration) 1 else 0) }
        if (signature == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (signature) 1 else 0) }
    }
}
