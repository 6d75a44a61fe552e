package app.account;

/** How a user signs in: the identity provider's name as the server knows it. */
public enum IdpType {
    GOOGLE("google"),
    MICROSOFT("microsoft"),
    SSO("sso"),
    OTP("otp");

    private final String value;

    IdpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
