/*
 * Holds the JSON reply of an authentication call as Gson maps it, keyed by hyphenated names such
 * as card-id and error-code, and offers read-only getters for the status, messages, error details
 * and token.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class AuthResponse {
  /**
   * Each field starts as an empty string, so its getter returns "" when the reply omits that key.
   */
  @SerializedName("status")
  @Expose
  private String status = "";

  @SerializedName("message")
  @Expose
  private String message = "";

  @SerializedName("email")
  @Expose
  private String email = "";

  @SerializedName("token")
  @Expose
  private String token = "";

  @SerializedName("card-id")
  @Expose
  private String cardId = "";

  @SerializedName("error-message")
  @Expose
  private String errorMessage = "";

  @SerializedName("error-code")
  @Expose
  private String errorCode = "";

  public final String getErrorCode() {
    return this.errorCode;
  }

  public final String getErrorMessage() {
    return this.errorMessage;
  }

  public final String getMessage() {
    return this.message;
  }

  public final String getStatus() {
    return this.status;
  }

  public final String getToken() {
    return this.token;
  }

}
