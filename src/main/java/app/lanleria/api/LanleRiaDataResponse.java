/*
 * Gson fills these fields from the get-lanle-ria JSON, and the invitations can be read either as
 * the stored List or as a fresh ArrayList.
 */
package app.lanleria.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.invitation.LanleRia;

/** Answer of v02/get-lanle-ria: the card invitations for the user's addresses. */
public class LanleRiaDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("data") private List<LanleRia> data;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public List<LanleRia> getData() { return data; }
    /**
     * Copies the list into a new ArrayList for callers that need that type. A missing data key
     * gives null, not an empty list, and later changes to the copy leave data untouched.
     */
    public ArrayList<LanleRia> getCardInvitations() { return data == null ? null : new ArrayList<>(data); }
}
