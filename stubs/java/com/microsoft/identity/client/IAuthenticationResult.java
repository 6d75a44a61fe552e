/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): a sign-in result.
 * The stand-in never produces one.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();
}
