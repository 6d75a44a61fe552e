/*
 * Posted by AuthPresenter after a check-user reply with status "success", wrapping that response.
 * It is also Parcelable: writeToParcel writes the response as a nested parcelable, and the private
 * constructor reads it back with CheckUserResponse's class loader. CREATOR uses that constructor
 * to rebuild instances, so the write and read must keep the same single field.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import auth2.CheckUserResponse;

public class CheckUserSuccess implements Parcelable {
    private CheckUserResponse response;

    CheckUserSuccess(CheckUserResponse response) {
        this.response = response;
    }

    private CheckUserSuccess(Parcel in) {
        response = in.readParcelable(CheckUserResponse.class.getClassLoader());
    }


    public CheckUserResponse getResponse() {
        return this.response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(response, flags);
    }

    public static final Creator<CheckUserSuccess> CREATOR = new Creator<CheckUserSuccess>() {
        @Override
        public CheckUserSuccess createFromParcel(Parcel in) {
            return new CheckUserSuccess(in);
        }

        @Override
        public CheckUserSuccess[] newArray(int size) {
            return new CheckUserSuccess[size];
        }
    };
}
