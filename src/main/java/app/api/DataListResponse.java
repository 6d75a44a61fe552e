/*
 * Maps a JSON reply carrying a status, a message and a data array of VerificationData entries;
 * only the list and the status have getters.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.card.VerificationData;

public final class DataListResponse {
  @SerializedName("status")
  @Expose
  private String status = "";

  @SerializedName("message")
  @Expose
  private String message = "";

  @SerializedName("data")
  @Expose
  private ArrayList<VerificationData> data;

  public final ArrayList<VerificationData> getData() {
    return this.data;
  }

  public final String getStatus() {
    return this.status;
  }

}
