/*
 * Carries a verification step's token, email, institution id and code, each empty until set from
 * JSON, plus a retry interval. There are only getters, so the values come from deserialization
 * alone.
 */
package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class VerificationData {
    @Expose
    @SerializedName("token")
    private String token = "";

    @Expose
    @SerializedName("email")
    private String email = "";

    @Expose
    @SerializedName("institution-id")
    private String institutionId = "";

    @Expose
    @SerializedName("code")
    private String code = "";

    /**
     * Primitive int, so a missing key reads as 0; no unit is given in this code.
     */
    @Expose
    @SerializedName("retry-interval")
    private int retryInterval;

    public final String getCode() {
        return this.code;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getInstitutionId() {
        return this.institutionId;
    }

    public final int getRetryInterval() {
        return this.retryInterval;
    }

    public final String getToken() {
        return this.token;
    }
}
