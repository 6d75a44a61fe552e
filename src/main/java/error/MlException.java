/*
 * Firebase exception that carries a numeric error code. Both constructors reject an empty message
 * and a code of 0 through Preconditions, which throws, so the field is never set to 0.
 */
package error;

import com.google.firebase.FirebaseException;

import com.google.android.gms.common.internal.Preconditions;

public class MlException extends FirebaseException {

    /**
     * Set once, in a constructor, from the code argument.
     */
    private final int code;

    public MlException(String errorMessage, int errorCode) {
        super(Preconditions.checkNotEmpty(errorMessage, "Provided message must not be empty."));
        Preconditions.checkArgument(errorCode != 0, "A FirebaseMLException should never be thrown for OK");
        this.code = errorCode;
    }

    public MlException(String errorMessage, int errorCode, Throwable cause) {
        super(Preconditions.checkNotEmpty(errorMessage, "Provided message must not be empty."), cause);
        Preconditions.checkArgument(errorCode != 0, "A FirebaseMLException should never be thrown for OK");
        this.code = errorCode;
    }
}
