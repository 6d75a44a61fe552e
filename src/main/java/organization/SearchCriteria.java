/*
 * Sent nested under "criteria" in a SearchOrganizationsRequest. Gson writes login-required and
 * domain, and fields left unset stay null.
 */
package organization;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Narrows an organisation search: those that sign their members in, for an e-mail domain. */
public class SearchCriteria {
    /**
     * Boxed, so null means no login filter. isLoginRequired, getSso, setLoginRequired and setSso
     * all read or write this same value.
     */
    @Expose @SerializedName("login-required") private Boolean loginRequired;
    @Expose @SerializedName("domain") private String domain;

    public Boolean isLoginRequired() { return loginRequired; }
    public void setLoginRequired(Boolean loginRequired) { this.loginRequired = loginRequired; }
    public Boolean getSso() { return loginRequired; }
    public void setSso(Boolean sso) { this.loginRequired = sso; }
    public void setSearchByDomain(Boolean searchByDomain) { this.loginRequired = searchByDomain; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
}
