/*
 * Posted when auto-registration returns status "success"; the field is package-private and can be
 * read directly within app.account.
 */
package app.account;

import auth2.AutoRegisterDataResponse;

public class RegisterSuccessEvent {

    AutoRegisterDataResponse registration;

    RegisterSuccessEvent(AutoRegisterDataResponse registerSuccess) {
       this.registration = registerSuccess;
    }

    public AutoRegisterDataResponse getRegistration() {
        return this.registration;
    }
}
