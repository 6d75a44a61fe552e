/*
 * Builds the JSON body of a request whose source is always "sso", along with app, token,
 * source-idp, card, locale and timestamp fields. A nested Builder collects values through chained
 * setters, and build hands it to a private constructor that copies each value into the serialized
 * fields. That constructor passes the builder's Context to the DeviceInfo superclass first. The
 * private constructor makes build the only way to create an instance. Values never set on the
 * builder arrive as null.
 */
package app.api;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.prefs.SecurePreferences;
import app.util.DateUtils;

public class SsoRequest extends DeviceInfo {
  @SerializedName("app-version")
  @Expose
  private String appVersion;

  @SerializedName("app-type")
  @Expose
  private String appType;

  @SerializedName("sub-app")
  @Expose
  private String subApp;

  @SerializedName("source")
  @Expose
  private String source;

  @SerializedName("token")
  @Expose
  private String token = null;

  @SerializedName("device-token")
  @Expose
  private String deviceToken;

  @SerializedName("user-token")
  @Expose
  private String userToken;

  @SerializedName("source-idp")
  @Expose
  private String sourceIdp;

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

  @SerializedName("card-id")
  @Expose
  private String cardId;

  private SsoRequest(Builder b) {
    // Runs before the copies below, since Java requires the superclass constructor first; a
    // builder without setContext passes null.
    super(b.context);

    appVersion = b.appVersion;
    appType = b.appType;
    subApp = b.subApp;
    token = b.token;
    deviceToken = b.deviceToken;
    userToken = b.userToken;
    sourceIdp = b.sourceIdp;
    deviceTimezone = b.deviceTimezone;
    language = b.language;
    requestTimestamp = b.requestTimestamp;
    cardId = b.cardId;
    // Set here rather than copied from the builder, which has no source field, so callers cannot
    // change it.
    source = "sso";
    region = b.region;
  }

  /**
   * Mirrors the request's fields except source; each setter returns this for chaining and
   * overwrites any earlier value.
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

    @SerializedName("token")
    @Expose
    private String token = null;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("source-idp")
    @Expose
    private String sourceIdp;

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

    @SerializedName("card-id")
    @Expose
    private String cardId;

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

    public Builder setToken(String val) {
      token = val;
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

    public Builder setSourceIdp(String val) {
      sourceIdp = val;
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
     * Stores DateUtils' current UTC string when this setter runs, so a long gap before build
     * leaves an older timestamp.
     */
    public Builder setCurrentTimestamp() {
      requestTimestamp = new DateUtils().utcNowIso();
      return this;
    }

    /**
     * Each call produces a fresh request from the builder's current values, so the builder can be
     * reused after changing a setter.
     */
    public SsoRequest build() {
      return new app.api.SsoRequest(this);
    }

  }


}
