/*
 * Builds the JSON body of a request carrying a list of token strings together with app, user,
 * timezone, language, region and timestamp fields. The nested Builder gathers values through
 * chained setters. build passes the builder to a private constructor that hands its Context to the
 * DeviceInfo superclass and then copies each value. Values never set on the builder, including the
 * token list, arrive as null.
 */
package app.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;
import app.util.DateUtils;

public class TokensRequest extends DeviceInfo {
  @SerializedName("tokens")
  @Expose
  private ArrayList<String> tokens = null;

  @SerializedName("app-version")
  @Expose
  private String appVersion;

  @SerializedName("app-type")
  @Expose
  private String appType;

  @SerializedName("sub-app")
  @Expose
  private String subApp;

  @SerializedName("device-token")
  @Expose
  private String deviceToken;

  @SerializedName("user-token")
  @Expose
  private String userToken;

  @SerializedName("device-timezone")
  @Expose
  private String deviceTimezone;

  @SerializedName("region")
  @Expose
  private String region;

  @SerializedName("language")
  @Expose
  private String language;

  @SerializedName("request-timestamp")
  @Expose
  private String requestTimestamp;

  private TokensRequest(Builder b) {
    super(b.context);

    appVersion = b.appVersion;
    appType = b.appType;
    subApp = b.subApp;
    // Copies the list reference, not its elements, so later changes to the caller's list also
    // change what this request serializes.
    tokens = b.tokens;
    deviceToken = b.deviceToken;
    userToken = b.userToken;
    deviceTimezone = b.deviceTimezone;
    language = b.language;
    requestTimestamp = b.requestTimestamp;
    region = b.region;
  }

  /**
   * Setters return this so calls chain; calling one twice keeps only the last value.
   */
  public static class Builder {

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("sub-app")
    @Expose
    private String subApp;

    @SerializedName("tokens")
    @Expose
    private ArrayList<String> tokens = null;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("region")
    @Expose
    private String region;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private Context context;
    private SecurePreferences session;

    public Builder setContext(Context val) {
      context = val;
      return this;
    }

    public Builder setSession(SecurePreferences val) {
      session = val;
      return this;
    }

    public Builder setAppVersion(String val) {
      appVersion = val;
      return this;
    }

    public Builder setAppType(String val) {
      appType = val;
      return this;
    }

    public Builder setSubApp(String val) {
      subApp = val;
      return this;
    }

    /**
     * Keeps the caller's list object itself; an empty list stays empty and a null leaves tokens
     * null.
     */
    public Builder setTokens(ArrayList<String> val) {
      tokens = val;
      return this;
    }

    public Builder setDeviceToken(String val) {
      deviceToken = val;
      return this;
    }

    public Builder setUserToken(String val) {
      userToken = val;
      return this;
    }

    /**
     * The timezone id comes from DateUtils at the moment this setter runs.
     */
    public Builder setDefaultTimezone() {
      deviceTimezone = new DateUtils().getTimeZoneId();
      return this;
    }

    public Builder setLanguage(String val) {
      language = val;
      return this;
    }

    public Builder setRegion(String val) {
      region = val;
      return this;
    }

    /**
     * The timestamp comes from DateUtils when this setter runs, not when build is called.
     */
    public Builder setCurrentTimestamp() {
      requestTimestamp = new DateUtils().utcNowIso();
      return this;
    }

    /**
     * Builds a new request each time from the current values, so two builds share the same token
     * list.
     */
    public TokensRequest build() {
      return new TokensRequest(this);
    }

  }

}
