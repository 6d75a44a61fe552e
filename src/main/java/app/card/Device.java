package app.card;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A device registered to the user (sync-user-data "devices"); the type is its platform. */
public class Device {

    @Expose @SerializedName("device-id") private String deviceId;
    @Expose @SerializedName("make") private String make;
    @Expose @SerializedName("model") private String model;
    @Expose @SerializedName("device-type") private String deviceType;
    @Expose @SerializedName("registered") private String registered;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    /** The name the device list shows: make and model. */
    public String getName() { return make + " " + model; }
    public void setModel(String model) { this.model = model; }
    public String getDeviceType() { return deviceType; }
    public String getPlatform() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    /** ISO date of the registration. */
    public String getRegistered() { return registered; }
    public String getRegisteredDate() { return registered; }
    public void setRegistered(String registered) { this.registered = registered; }
}
