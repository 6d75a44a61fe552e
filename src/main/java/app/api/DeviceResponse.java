/*
 * Maps a JSON reply holding a status, error details and a nested Device object; status and the
 * error fields are public, the Device is read through getDevice, and message and code have no
 * accessor.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.card.Device;

public final class DeviceResponse {

  @SerializedName("status")
  @Expose
  public String status;

  @SerializedName("message")
  @Expose
  private String message;

  @SerializedName("error-message")
  @Expose
  public String errorMessage;

  @SerializedName("error-code")
  @Expose
  public String errorCode;

  @SerializedName("code")
  @Expose
  private String code;

  @SerializedName("device")
  @Expose
  private Device device;

  public final Device getDevice() {
    return this.device;
  }

}
