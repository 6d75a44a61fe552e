package app.card

import json.ApiField
import json.ApiName

/**
 * Uses the same API names as InvalidSSOTemplate, but fields are non-null with defaults, so a
 * missing field becomes "", 0f or false. cardTint is a Float here, not a Double.
 */
data class OfflineCardTemplate (
    @field:ApiField @field:ApiName("card-bodyview-bg-color") val cardBodyviewBgColor: String = "",
    @field:ApiField @field:ApiName("card-bodyview-label-color") val cardBodyviewLabelColor: String = "",
    @field:ApiField @field:ApiName("card-tint") val cardTint: Float = 0f,
    @field:ApiField @field:ApiName("card-bg-color") val cardBgColor: String = "",
    @field:ApiField @field:ApiName("card-label-color") val cardLabelColor: String = "",
    @field:ApiField @field:ApiName("banner-text") val bannerText: String = "",
    @field:ApiField @field:ApiName("banner-bg-color") val bannerBgColor: String = "",
    @field:ApiField @field:ApiName("banner-label-color") val bannerLabelColor: String = "",
    @field:ApiField @field:ApiName("card-active") val cardActive: Boolean = false,
    @field:ApiField @field:ApiName("card-animation") val cardAnimation: Boolean = false,
    @field:ApiField @field:ApiName("under-moderation") val underModeration: Boolean = false,
    @field:ApiField @field:ApiName("signature") val signature: Boolean = false
)
