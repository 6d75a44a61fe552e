package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Why an organisation or one of its card templates can't be used now. */
public class OrganisationError {
    @Expose @SerializedName("message") private String message;

    public String getMessage() { return message; }
}
