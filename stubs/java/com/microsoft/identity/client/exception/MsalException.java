/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): the base of its
 * exceptions, with an error code.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
