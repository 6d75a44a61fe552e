package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The server's answer to the authorize-credentials request. */
public class CredentialResponse {
    @Expose @SerializedName("status") private String status;

    public String getStatus() { return status; }
}
