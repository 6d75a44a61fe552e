package app.invitation

import lb.a_2
import lb.c_2

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor. Dates and
 * status stay raw strings, empty until set.
 */
data class LanleRia(
        @JvmField @a_2 @c_2("invitation-id") var invitationId: String = "",
        @JvmField @a_2 @c_2("template-id") var templateId: String = "",
        @JvmField @a_2 @c_2("institution-name") var institutionName: String = "",
        @JvmField @a_2 @c_2("institution-id") var institutionId: String = "",
        @JvmField @a_2 @c_2("invitation-email") var invitationEmail: String = "",
        @JvmField @a_2 @c_2("invitation-link") var invitationLink: String = "",
        @JvmField @a_2 @c_2("status") var status: String = "",
        @JvmField @a_2 @c_2("sent-on") var sentOn: String = "",
        @JvmField @a_2 @c_2("expiration-date") var expirationDate: String = "",
        @JvmField @a_2 @c_2("region") var region: String = "",
        // Defaults to an empty meta object with viewed/accepted timestamps.
        @JvmField @a_2 @c_2("invitation-meta") var invitationMeta: Any = object {
            /**
             * Each defaulted construction creates a fresh object. Its declared type Any hides
             * these fields from typed code, so only reflection reaches them.
             */
            @JvmField @a_2 @c_2("viewed-at") var viewedAt: String = ""
            @JvmField @a_2 @c_2("accepted-at") var acceptedAt: String = ""
        }
)
