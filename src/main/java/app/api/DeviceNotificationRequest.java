/*
 * Builds the JSON body of a request that carries a device notification token along with app, user,
 * timezone, language, region and timestamp fields. A caller fills the nested Builder through
 * chained setters, each returning the builder, then calls build. build passes the builder to a
 * private constructor that copies its values into the serialized fields and hands its Context to
 * the DeviceInfo superclass. Because that constructor is private, build is the only way to create
 * an instance. Values never set on the builder arrive as null.
 */
package app.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;
import app.util.AppUtils;
import app.util.DateUtils;

public class DeviceNotificationRequest extends DeviceInfo {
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

  @SerializedName("device-notification-token")
  @Expose
  private String deviceNotificationToken;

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

  private DeviceNotificationRequest(Builder b) {
    // The builder's Context goes to the DeviceInfo constructor before any field is copied; it is
    // null if setContext was never called.
    super(b.context);
    appVersion = b.appVersion;
    appType = b.appType;
    userToken = b.userToken;
    deviceToken = b.deviceToken;
    deviceNotificationToken = b.deviceNotificationToken;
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
   * Collects values for the request; setters return this so calls chain, and a later call to the
   * same setter overwrites the earlier value.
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

    @SerializedName("device-notification-token")
    @Expose
    private String deviceNotificationToken;

    @SerializedName("device-id")
    @Expose
    private String deviceId;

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

    public Builder setDeviceId(String val) {
      deviceId = val;
      return this;
    }

    public Builder setDeviceToken(String val) {
      deviceToken = val;
      return this;
    }

    public Builder setDeviceNotificationToken(String val) {
      deviceNotificationToken = val;
      return this;
    }

    public Builder setUserToken(String val) {
      userToken = val;
      return this;
    }

    /**
     * Reads the device's timezone id through DateUtils when this setter is called, not when build
     * runs.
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
     * Stores DateUtils' current UTC string when this setter runs, so calling it well before build
     * leaves an earlier timestamp in the request.
     */
    public Builder setCurrentTimestamp() {
      requestTimestamp = new DateUtils().utcNowIso();
      return this;
    }

    /**
     * Creates a new request from the builder's current values; calling it twice yields two
     * requests that share the same String and Context references.
     */
    public DeviceNotificationRequest build() {
      return new app.api.DeviceNotificationRequest(this);
    }

  }

}
