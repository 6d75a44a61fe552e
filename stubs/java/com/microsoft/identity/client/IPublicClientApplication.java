/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal), which is not on Maven
 * Central and signs in against Microsoft's servers. Only the members the app calls. See
 * PublicClientApplication for what this stand-in does.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
