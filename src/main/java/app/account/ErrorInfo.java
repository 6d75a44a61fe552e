/*
 * Pairs an error message with its code; the package-private constructor is the only way to set
 * them.
 */
package app.account;

public class ErrorInfo {

    private String message = null;

    private String code = null;

    ErrorInfo(String message, String code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public String getCode() {
        return this.code;
    }
}
