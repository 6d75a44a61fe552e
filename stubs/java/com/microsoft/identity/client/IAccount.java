/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): a signed-in account.
 * The stand-in never produces one.
 */
package com.microsoft.identity.client;

public interface IAccount {
    String getIdToken();

    String getUsername();
}
