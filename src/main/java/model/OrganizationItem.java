/*
 * Maps one card template of an organisation's cards list through Gson annotations, with small
 * nested types for the call to action, sign-on details and installation rules. Several getters
 * return the same field under different names; for example, getTemplateId, getCode and
 * getCardTemplateId all return templateId. compareTo orders templates by card name, ignoring case.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.card.FormField;
import app.card.Support;

/** A card template that an organisation offers. Sorted by name. */
public class OrganizationItem implements Comparable<OrganizationItem> {

    @Expose @SerializedName("template-id") private String templateId;
    @Expose @SerializedName("card-name") private String cardName;
    @Expose @SerializedName("type") private String type;
    @Expose @SerializedName("card-flag") private String cardFlag;
    @Expose @SerializedName("cta") private Cta cta;
    @Expose @SerializedName("terms-conditions") private String termsConditions;
    @Expose @SerializedName("issuance-type") private String issuanceType;
    @Expose @SerializedName("api-token") private String apiToken;
    @Expose @SerializedName("contact-details") private String contactDetails;
    /**
     * contacts starts empty, so a missing key gives an empty list rather than null.
     */
    @Expose @SerializedName("contacts") private ArrayList<Support> contacts = new ArrayList<>();
    /**
     * supportDetails is a single Support, separate from the contacts list; getContactInfo returns
     * it too.
     */
    @Expose @SerializedName("support-details") private Support supportDetails;
    @Expose @SerializedName("auth-info") private AuthInfo authInfo;
    @Expose @SerializedName("force-sso") private String forceSso;
    @Expose @SerializedName("installation") private Installation installation;
    /**
     * fields starts empty like contacts, but authenticationFields has no default and is null when
     * its key is missing.
     */
    @Expose @SerializedName("fields") private ArrayList<FormField> fields = new ArrayList<>();
    @Expose @SerializedName("authentication-fields") private ArrayList<FormField> authenticationFields;
    /**
     * otpRequired, like forceSso, stays the server's string.
     */
    @Expose @SerializedName("otp-required") private String otpRequired;

    public String getTemplateId() { return templateId; }
    public String getCode() { return templateId; }
    public String getCardTemplateId() { return templateId; }
    public String getCardName() { return cardName; }
    public String getTemplateName() { return cardName; }
    public String getName() { return cardName; }
    /**
     * getValue gives the card name, the same as getName and getTemplateName.
     */
    public String getValue() { return cardName; }
    public String getType() { return type; }
    public String getCardFlag() { return cardFlag; }
    public Cta getCta() { return cta; }
    /**
     * getSsoInfo returns the same Cta as getCta, not authInfo; getAuthInfo and getSsoConfig return
     * authInfo.
     */
    public Cta getSsoInfo() { return cta; }
    public String getTermsConditions() { return termsConditions; }
    public String getTermsCondition() { return termsConditions; }
    /**
     * getTermsUrl, getTermsCondition and getTermsConditions all return the terms-conditions
     * string.
     */
    public String getTermsUrl() { return termsConditions; }
    public String getIssuanceType() { return issuanceType; }
    public String getApiToken() { return apiToken; }
    public String getContactDetails() { return contactDetails; }
    public ArrayList<Support> getContacts() { return contacts; }
    public Support getSupportDetails() { return supportDetails; }
    public Support getContactInfo() { return supportDetails; }
    public ArrayList<FormField> getFields() { return fields; }
    public ArrayList<FormField> getFormFields() { return fields; }
    public ArrayList<FormField> getAuthenticationFields() { return authenticationFields; }
    public AuthInfo getAuthInfo() { return authInfo; }
    public AuthInfo getSsoConfig() { return authInfo; }
    public String getForceSso() { return forceSso; }
    public Installation getInstallation() { return installation; }
    public Installation getInviteStatus() { return installation; }
    public String getOtpRequired() { return otpRequired; }

    @Override
    public int compareTo(OrganizationItem other) {
        // String.valueOf turns a null name into the text "null", so a nameless template sorts as
        // that word: after "Gym pass", before "Pool card". Case is ignored, so "apple" and "Apple"
        // compare equal.
        return String.valueOf(cardName).compareToIgnoreCase(String.valueOf(other.cardName));
    }

    /** Where the template's call to action (e.g. sign in to get the card) leads. */
    public static class Cta {
        @Expose @SerializedName("url") private String url;

        public String getUrl() { return url; }
    }

    /** How a card of this template signs its holder in (single sign-on). */
    public static class AuthInfo {
        @Expose @SerializedName("name") private String name;
        @Expose @SerializedName("provider") private String provider;
        /**
         * enabled is a Boolean and stays null when its key is missing.
         */
        @Expose @SerializedName("enabled") private Boolean enabled;

        public String getName() { return name; }
        public String getProvider() { return provider; }
        public Boolean getEnabled() { return enabled; }
    }

    /** Whether the template is open to anyone or to invited holders only. */
    public static class Installation {
        /**
         * A primitive, so a missing invite-only key reads as false.
         */
        @Expose @SerializedName("invite-only") private boolean inviteOnly;
        @Expose @SerializedName("error") private OrganisationError error;

        public boolean isInviteOnly() { return inviteOnly; }
        public boolean getInviteOnly() { return inviteOnly; }
        public OrganisationError getError() { return error; }
    }
}
