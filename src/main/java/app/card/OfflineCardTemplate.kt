/*
 * Describes the same card template keys as InvalidSSOTemplate, but with non-null fields, plain
 * defaults instead of nulls, and no Parcelable support.
 */
package app.card

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, which lets
 * Gson start from the defaults. A key absent from the JSON therefore keeps its default: an empty
 * string, a tint of 0f, or false.
 */
data class OfflineCardTemplate (
    @field:Expose @field:SerializedName("card-bodyview-bg-color") val cardBodyviewBgColor: String = "",
    @field:Expose @field:SerializedName("card-bodyview-label-color") val cardBodyviewLabelColor: String = "",
    @field:Expose @field:SerializedName("card-tint") val cardTint: Float = 0f,
    @field:Expose @field:SerializedName("card-bg-color") val cardBgColor: String = "",
    @field:Expose @field:SerializedName("card-label-color") val cardLabelColor: String = "",
    @field:Expose @field:SerializedName("banner-text") val bannerText: String = "",
    @field:Expose @field:SerializedName("banner-bg-color") val bannerBgColor: String = "",
    @field:Expose @field:SerializedName("banner-label-color") val bannerLabelColor: String = "",
    @field:Expose @field:SerializedName("card-active") val cardActive: Boolean = false,
    @field:Expose @field:SerializedName("card-animation") val cardAnimation: Boolean = false,
    @field:Expose @field:SerializedName("under-moderation") val underModeration: Boolean = false,
    @field:Expose @field:SerializedName("signature") val signature: Boolean = false
)
