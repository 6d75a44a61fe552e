/*
 * Holds one inbox message as nullable strings. Gson fills them from the JSON keys named in each
 * SerializedName, and Android can pass the object between components as a Parcelable. The parcel
 * constructor and writeToParcel move the same twelve fields in the same order, and CREATOR turns
 * an incoming parcel back into a message through that constructor.
 */
package app.inbox

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class InboxMessage : Parcelable{

    @Expose
    @SerializedName("id")
    var messageId: String? = null

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("full-message")
    var fullMessage: String? = null

    @Expose
    @SerializedName("view-url-option")
    var viewUrlOption: String? = null

    @Expose
    @SerializedName("redirect-url")
    var redirectUrl: String? = null

    @Expose
    @SerializedName("sent-at")
    var sentAt: String? = null

    /**
     * The read flag and both timestamps are kept as raw strings, and nothing in this class parses
     * them.
     */
    @Expose
    @SerializedName("read")
    var read: String? = null

    @Expose
    @SerializedName("read-at")
    var readAt: String? = null

    @Expose
    @SerializedName("media")
    var media: String? = null

    @Expose
    @SerializedName("deviice")
    var device: String? = null

    @Expose
    @SerializedName("message-category")
    var messageCategory: String? = null

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added, removed or moved
     * in one method must change the same way in the other, or every later value lands in the wrong
     * property.
     */
    protected constructor(parcel: Parcel) {
        messageId = parcel.readString()
        title = parcel.readString()
        message = parcel.readString()
        fullMessage = parcel.readString()
        viewUrlOption = parcel.readString()
        redirectUrl = parcel.readString()
        sentAt = parcel.readString()
        read = parcel.readString()
        readAt = parcel.readString()
        media = parcel.readString()
        device = parcel.readString()
        messageCategory = parcel.readString()
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageId)
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(fullMessage)
        dest.writeString(viewUrlOption)
        dest.writeString(redirectUrl)
        dest.writeString(sentAt)
        dest.writeString(read)
        dest.writeString(readAt)
        dest.writeString(media)
        dest.writeString(device)
        dest.writeString(messageCategory)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which is where Android looks for it
         * when it rebuilds an InboxMessage from a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<InboxMessage> = object : Parcelable.Creator<InboxMessage> {
            override fun createFromParcel(parcel: Parcel): InboxMessage {
                return InboxMessage(parcel)
            }

            override fun newArray(size: Int): Array<InboxMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
