/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): an error raised on
 * the device side.
 */
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String errorCode, String message) {
        super(errorCode, message);
    }
}
