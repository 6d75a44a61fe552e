/*
 * Carries one push notification's fields as nullable Strings and lets them travel between Android
 * components as a Parcelable. An instance is made either directly or from a key/value map, which
 * renames keys such as body to message. writeToParcel and NotificationDataCreator.createFromParcel
 * must handle the nine fields in the same order, or values land in the wrong properties. equals
 * and hashCode compare all nine fields, so two instances built from the same data are
 * interchangeable as map keys.
 */
package push.notification

import android.os.Parcel
import android.os.Parcelable

/**
 * Constructor defaults are empty strings, but the map constructor and the parcel reader can still
 * pass null for any field.
 */
class NotificationData(
    val fullMessage: String? = "",
    val notificationId: String? = "",
    val viewUrlOption: String? = "",
    val redirectUrl: String? = "",
    val sentAt: String? = "",
    val title: String? = "",
    val message: String? = "",
    val media: String? = "",
    val messageCategory: String? = ""
) : Parcelable {
    /**
     * A key missing from the map yields null, not the empty-string default, and a null map makes
     * every field null. The body entry is stored as message.
     */
    constructor(map: Map<String?, String?>?) : this(
        fullMessage = map?.get("full_message"),
        notificationId = map?.get("notification_id"),
        viewUrlOption = map?.get("view_url_option"),
        redirectUrl = map?.get("redirect_url"),
        sentAt = map?.get("sent_at"),
        title = map?.get("title"),
        message = map?.get("body"),
        media = map?.get("media"),
        messageCategory = map?.get("message_category")
    )

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality is by value across all nine fields, with null equal only to null. Two instances
     * whose fields all match are equal even when they are different objects.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NotificationData) return false

        if (this.fullMessage != other.fullMessage) return false
        if (this.notificationId != other.notificationId) return false
        if (this.viewUrlOption != other.viewUrlOption) return false
        if (this.redirectUrl != other.redirectUrl) return false
        if (this.sentAt != other.sentAt) return false
        if (this.title != other.title) return false
        if (this.message != other.message) return false
        if (this.media != other.media) return false
        if (this.messageCategory != other.messageCategory) return false

        return true
    }

    /**
     * Folds each field's hash as result = 31 * result + hash, counting null as 0, which keeps it
     * consistent with equals. For example, when every field except messageCategory is null, the
     * earlier terms are all 0 and the result equals messageCategory.hashCode().
     */
    override fun hashCode(): Int {
        var result = fullMessage?.hashCode() ?: 0
        result = 31 * result + (notificationId?.hashCode() ?: 0)
        result = 31 * result + (viewUrlOption?.hashCode() ?: 0)
        result = 31 * result + (redirectUrl?.hashCode() ?: 0)
        result = 31 * result + (sentAt?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (media?.hashCode() ?: 0)
        result = 31 * result + (messageCategory?.hashCode() ?: 0)
        return result
    }

    /**
     * Null fields print as the text null.
     */
    override fun toString(): String {
        return "NotificationDataPayloadModel(fullMessage=$fullMessage, " +
                "notificationId=$notificationId, viewUrlOption=$viewUrlOption, " +
                "redirectUrl=$redirectUrl, sentAt=$sentAt, " +
                "title=$title, message=$message, " +
                "media=$media, messageCategory=$messageCategory)"
    }

    /**
     * Writes all nine fields in declaration order. createFromParcel reads them back in exactly
     * this order, so both methods must change together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(fullMessage)
        out.writeString(notificationId)
        out.writeString(viewUrlOption)
        out.writeString(redirectUrl)
        out.writeString(sentAt)
        out.writeString(title)
        out.writeString(message)
        out.writeString(media)
        out.writeString(messageCategory)
    }

    /**
     * The reads below must follow the order used in writeToParcel. Parcel.readString returns null
     * wherever a null was written.
     */
    class NotificationDataCreator : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel): NotificationData {
            val fullMessage: String? = parcel.readString()
            val notificationId: String? = parcel.readString()
            val viewUrlOption: String? = parcel.readString()
            val redirectUrl: String? = parcel.readString()
            val sentAt: String? = parcel.readString()
            val title: String? = parcel.readString()
            val message: String? = parcel.readString()
            val media: String? = parcel.readString()
            val messageCategory: String? = parcel.readString()

            return NotificationData(
                fullMessage,
                notificationId,
                viewUrlOption,
                redirectUrl,
                sentAt,
                title,
                message,
                media,
                messageCategory
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationData> = NotificationDataCreator()
    }
}
