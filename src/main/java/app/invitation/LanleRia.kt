/*
 * Maps one invitation record to and from JSON via Gson: each property binds to a hyphenated key
 * through @SerializedName, and @Expose keeps it when Gson is set to handle only exposed fields;
 * @JvmField makes each one a plain public field.
 */
package app.invitation

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and keys absent
 * from the JSON leave empty strings.
 */
data class LanleRia(
        @JvmField @Expose @SerializedName("invitation-id") var invitationId: String = "",
        @JvmField @Expose @SerializedName("template-id") var templateId: String = "",
        @JvmField @Expose @SerializedName("institution-name") var institutionName: String = "",
        @JvmField @Expose @SerializedName("institution-id") var institutionId: String = "",
        @JvmField @Expose @SerializedName("invitation-email") var invitationEmail: String = "",
        @JvmField @Expose @SerializedName("invitation-link") var invitationLink: String = "",
        @JvmField @Expose @SerializedName("status") var status: String = "",
        @JvmField @Expose @SerializedName("sent-on") var sentOn: String = "",
        @JvmField @Expose @SerializedName("expiration-date") var expirationDate: String = "",
        @JvmField @Expose @SerializedName("region") var region: String = "",
        // Defaults to an empty meta object with viewed/accepted timestamps.
        @JvmField @Expose @SerializedName("invitation-meta") var invitationMeta: Any = object {
            /**
             * Since the declared type is Any, Gson reads this key back as generic maps or
             * primitives rather than this anonymous shape.
             */
            @JvmField @Expose @SerializedName("viewed-at") var viewedAt: String = ""
            @JvmField @Expose @SerializedName("accepted-at") var acceptedAt: String = ""
        }
)
