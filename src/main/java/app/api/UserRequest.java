/*
 * Builds the JSON body of a request with app version and type, device and user tokens, timezone,
 * language, region and timestamp fields. The nested Builder collects values through chained
 * setters. build passes the builder to a private constructor, which hands its Context to the
 * DeviceInfo superclass and then copies each value. Unlike the other request builders here, this
 * builder has no sub-app or session setter. Values never set on the builder arrive as null.
 */
package app.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.util.AppUtils;
import app.util.DateUtils;

public class UserRequest extends DeviceInfo {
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

  @SerializedName("region")
  @Expose
  private String region;

  @SerializedName("device-timezone")
  @Expose
  private String deviceTimezone;

  @SerializedName("language")
  @Expose
  private String language;

  @SerializedName("request-timestamp")
  @Expose
  private String requestTimestamp;

  private UserRequest(Builder b) {
    // Runs first, as Java requires; a builder without setContext passes null to DeviceInfo.
    super(b.context);
    appVersion = b.appVersion;
    appType = b.appType;
    userToken = b.userToken;
    deviceToken = b.deviceToken;
    deviceTimezone = b.deviceTimezone;
    language = b.language;
    requestTimestamp = b.requestTimestamp;
    region = b.region;
    // sub-app stays unset unless a non-empty value is configured
    if (!AppUtils.isNullOrEmpty("")) {
      subApp = "";
    }
  }

  /**
   * Each setter stores its value and returns this, so a later call to the same setter replaces the
   * earlier value.
   */
  public static class Builder {

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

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

    private Context context;

    public Builder setContext(Context val) {
      context = val;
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

    public Builder setDeviceToken(String val) {
      deviceToken = val;
      return this;
    }

    public Builder setUserToken(String val) {
      userToken = val;
      return this;
    }

    /**
     * Captures the timezone id from DateUtils when this setter is called.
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
     * Stores DateUtils' current UTC string when this setter runs; build does not refresh it.
     */
    public Builder setCurrentTimestamp() {
      requestTimestamp = new DateUtils().utcNowIso();
      return this;
    }

    /**
     * Each call returns a separate request built from the values held at that moment.
     */
    public UserRequest build() {
      return new UserRequest(this);
    }
  }

}
