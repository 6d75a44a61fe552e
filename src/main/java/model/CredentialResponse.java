/*
 * Gson-bound fields of the credentials answer, read through plain getters.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The server's answer to the authorize-credentials request. */
public class CredentialResponse {
    @Expose @SerializedName("status") private String status;
    /**
     * Starts empty, so a missing items key reads as an empty list.
     */
    @Expose @SerializedName("items") private List<Object> items = new ArrayList<>();

    public String getStatus() { return status; }
    public List<Object> getItems() { return items; }
}
