package auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of an identity request's callback URL. IdentityRequestFragment reads the answer's status
 * as errorMessage (it compares it with "success"), its message as errorCode and its title as status.
 */
public class JwtResponse {
    @Expose @SerializedName("status") private String errorMessage;
    @Expose @SerializedName("message") private String errorCode;
    @Expose @SerializedName("title") private String status;

    public String getErrorMessage() { return errorMessage; }
    public String getErrorCode() { return errorCode; }
    public String getStatus() { return status; }
}
