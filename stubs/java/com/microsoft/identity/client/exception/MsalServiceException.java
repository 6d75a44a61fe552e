/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): an error returned by
 * the Microsoft identity service. The stand-in never raises one.
 */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String errorCode, String message) {
        super(errorCode, message);
    }
}
