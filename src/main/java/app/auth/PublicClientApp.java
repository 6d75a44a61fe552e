package app.auth;

import com.microsoft.identity.client.IPublicClientApplication;

/**
 * Adds no members to IPublicClientApplication.
 */
public interface PublicClientApp extends IPublicClientApplication {
    // All methods inherited from IPublicClientApplication
}
