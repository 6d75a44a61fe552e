/*
 * Is filled by Gson from the check-user answer, and is written to and read back from a Parcel so
 * it can move between screens. The Parcel constructor and writeToParcel must keep the same field
 * order. If they differ, each field after the mismatch reads another's bytes.
 */
package auth2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of v02/check-user. On success "data" tells whether the user is registered and holds the
 * auth-token for authenticate-user; screens read it as data or as accountInfo.
 */
public class CheckUserResponse implements Parcelable {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("data") private Data data;
    /** Set when the server wants a Play Integrity token before it links a new credential. */
    @Expose @SerializedName("integrity-required") private boolean integrityRequired;
    @Expose @SerializedName("message") private String message;

    public CheckUserResponse() {
    }

    protected CheckUserResponse(Parcel in) {
        status = in.readString();
        errorCode = in.readString();
        errorMessage = in.readString();
        // Data is itself Parcelable. Its class loader is passed so the nested object can be
        // recreated.
        data = in.readParcelable(Data.class.getClassLoader());
        // The boolean is stored as a single byte, 1 or 0, and any nonzero byte reads back as true.
        integrityRequired = in.readByte() != 0;
        message = in.readString();
    }

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public Data getData() { return data; }
    /**
     * Both getAccountInfo and getUser return the same data object as getData.
     */
    public Data getAccountInfo() { return data; }
    public Data getUser() { return data; }
    public boolean isIntegrityRequired() { return integrityRequired; }
    /**
     * This is the same flag as isIntegrityRequired. It is false when the answer omits
     * integrity-required.
     */
    public boolean isCredentialRequired() { return integrityRequired; }
    public String getMessage() { return message; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(errorCode);
        dest.writeString(errorMessage);
        dest.writeParcelable(data, flags);
        dest.writeByte((byte) (integrityRequired ? 1 : 0));
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing in the parcel is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<CheckUserResponse> CREATOR = new Creator<CheckUserResponse>() {
        @Override
        public CheckUserResponse createFromParcel(Parcel in) {
            return new CheckUserResponse(in);
        }

        @Override
        public CheckUserResponse[] newArray(int size) {
            return new CheckUserResponse[size];
        }
    };
}
