/*
 * Bus event carrying the server's reply to a successful device registration.
 */
package app.dashboard2;

import app.api.DeviceResponse;

public class RegistrationSuccessEvent {
    private DeviceResponse response;

    /**
     * Package-private, so only classes in app.dashboard2 create it.
     */
    RegistrationSuccessEvent(DeviceResponse response) {
        this.response = response;
    }

    public DeviceResponse getResponse() {
        return response;
    }
}
