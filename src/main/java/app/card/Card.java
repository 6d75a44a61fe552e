package app.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One card of the user's dashboard, as the server's v02/sync-user-data sends it in "cards". The
 * dashboard keeps the list as this JSON in the local database (iDeeDashboardCardFieldsJsonInfo),
 * and screens hand a card on in bundles (Parcelable, as its JSON).
 *
 * Callers name the same value in several ways; each getter below returns one of the JSON fields.
 * Where the code passes a value under an odd name (e.g. the feedback URL as getCardCompany), the
 * name follows the call sites that hand it on.
 */
public class Card implements Parcelable {

    @Expose @SerializedName("card-id") private String cardId;
    @Expose @SerializedName("card-template-id") private String templateId;
    @Expose @SerializedName("iid") private String iid;
    @Expose @SerializedName("api-token") private String apiToken;
    @Expose @SerializedName("card-name") private String cardName;
    @Expose @SerializedName("card-type") private String cardType;
    @Expose @SerializedName("card-number") private String cardNumber;
    @Expose @SerializedName("holder-name") private String holderName;
    @Expose @SerializedName("card-title") private String title;
    @Expose @SerializedName("organization") private String organization;
    @Expose @SerializedName("url") private String url;
    @Expose @SerializedName("feedback-url") private String feedBack;
    @Expose @SerializedName("terms-url") private String termsUrl;
    @Expose @SerializedName("card-image-url") private String cardImageUrl;
    @Expose @SerializedName("barcode-type") private String barCodeType;
    @Expose @SerializedName("credential") private String credential;
    @Expose @SerializedName("issuance-type") private String issuanceType;
    @Expose @SerializedName("created-at") private String createdAt;
    @Expose @SerializedName("last-update") private String lastUpdate;
    @Expose @SerializedName("expired") private String expired;
    @Expose @SerializedName("expiration-date") private String expirationDate;
    @Expose @SerializedName("expiration-time-zone") private String expirationTimeZone;
    @Expose @SerializedName("expiration-format") private String expirationFormat;
    @Expose @SerializedName("expiration-text") private String expirationText;
    @Expose @SerializedName("show-expiration") private boolean showExpiration;
    @Expose @SerializedName("editable") private String editable;
    @Expose @SerializedName("allow-photo-navigation") private boolean allowPhotoNavigation;
    @Expose @SerializedName("position") private int position;
    @Expose @SerializedName("design-ready") private Boolean designReady;
    @Expose @SerializedName("card-design") private CardInfo cardDesign;
    @Expose @SerializedName("card-fields") private ArrayList<FormField> fields = new ArrayList<>();
    @Expose @SerializedName("support-details") private Support supportDetails;
    @Expose @SerializedName("contacts") private ArrayList<Support> contacts = new ArrayList<>();
    @Expose @SerializedName("media") private MediaGroup media;
    @Expose @SerializedName("menu-links") private ArrayList<MenuLink> menuLinks;
    @Expose @SerializedName("sso-settings") private SsoSettings ssoSettings;
    @Expose @SerializedName("totp-config") private TotpConfig totpConfig;
    @Expose @SerializedName("invitation-info") private InvitationInfo invitationInfo;
    @Expose @SerializedName("card-flag") private String cardFlag;
    @Expose @SerializedName("type") private AuthType authType;

    public Card() {
    }

    public static Card fromString(String json) {
        return new Gson().fromJson(json, Card.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    // Identity: the card id is also its key; the template id also keys its signature file.
    public String getCardId() { return cardId; }
    public String getId() { return cardId; }
    public String getKey() { return cardId; }
    public String getCardKey() { return cardId; }
    public void setCardId(String cardId) { this.cardId = cardId; }
    public String getTempId() { return templateId; }
    public String getCardTemplateId() { return templateId; }
    public String getTemplateId() { return templateId; }
    // Passed where the signature file's template id goes (CardPagerAdapter), as getSignatureId.
    public String getOwnerId() { return templateId; }
    public String getSignatureId() { return templateId; }
    // Passed where the card's template id goes when a card is initialised (CardSubmitter).
    public String getCardCode() { return templateId; }
    public String getIssuerId() { return templateId; }
    public void setTempId(String templateId) { this.templateId = templateId; }
    /** Institution id; SSO tokens are stored under it. */
    public String getIid() { return iid; }
    public String getApiToken() { return apiToken; }
    // Passed as the api token and template id of issue-card's "check-card-exists" (OrganisationSearchFragment).
    public String getProviderId() { return apiToken; }
    public String getInstitutionId() { return iid; }
    public void setApiToken(String apiToken) { this.apiToken = apiToken; }

    // Names
    public String getCardName() { return cardName; }
    public String getCardHolderName() { return holderName; }
    public String getCardDisplayName() { return cardName; }
    public String getCardDescription() { return cardName; }
    public String getTemplateName() { return cardName; }
    public void setCardName(String cardName) { this.cardName = cardName; }
    public String getCardType() { return cardType; }
    public String getType() { return cardType; }
    public String getCardNumber() { return cardNumber; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getTitle() { return title; }
    public String getCardTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getOrganization() { return organization; }
    public String getOrganizationName() { return organization; }
    public String getInstitutionName() { return organization; }
    public String getInstituteName() { return organization; }
    public String getInstitution() { return organization; }
    public String getIssuer() { return organization; }
    // Passed as the institution name to the help screen (AppUtils.showContactFragment).
    public String getHelpInfo() { return organization; }
    public String getSubtitle() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }

    // Links
    public String getUrl() { return url; }
    public String getCardUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getFeedBack() { return feedBack; }
    public String getFeedbackUrl() { return feedBack; }
    // Passed as the feedback URL (CardFeedbackTermsFragment, AppUtils.showContactFragment).
    public String getCardCompany() { return feedBack; }
    public String getOrganisationName() { return feedBack; }
    public void setFeedBack(String feedBack) { this.feedBack = feedBack; }
    public String getTermsUrl() { return termsUrl; }
    public String getCardReference() { return termsUrl; }
    public void setTermsUrl(String termsUrl) { this.termsUrl = termsUrl; }
    public String getCardImageUrl() { return cardImageUrl; }

    // Barcode, issuance, dates
    public String getBarCodeType() { return barCodeType; }
    public String getBarcodeType() { return barCodeType; }
    public String getCodeType() { return barCodeType; }
    public void setBarCodeType(String barCodeType) { this.barCodeType = barCodeType; }
    public String getCredential() { return credential; }
    public void setCredential(String credential) { this.credential = credential; }
    public String getIssuanceType() { return issuanceType; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getLastUpdate() { return lastUpdate; }
    public String getUpdatedAt() { return lastUpdate; }
    public void setLastUpdate(String lastUpdate) { this.lastUpdate = lastUpdate; }
    /** "true" when the card has expired. */
    public String getExpired() { return expired; }
    public String getStatusFlag() { return expired; }
    public boolean isExpired() { return Boolean.parseBoolean(expired); }
    public void setExpired(String expired) { this.expired = expired; }
    public String getExpirationDate() { return expirationDate; }
    public String getExpiryDate() { return expirationDate; }
    public String getExpiration() { return expirationDate; }
    public void setExpirationDate(String expirationDate) { this.expirationDate = expirationDate; }
    /** "true" when the expiration is shown as a time with the time zone. */
    public String getExpirationTimeZone() { return expirationTimeZone; }
    public String getPrivateFlag() { return expirationTimeZone; }
    public String getShowTimeZone() { return expirationTimeZone; }
    public void setExpirationTimeZone(String expirationTimeZone) { this.expirationTimeZone = expirationTimeZone; }
    /** Date pattern of the expiration; the text is shown when the date can't be formatted. */
    public String getExpiryLabel() { return expirationFormat; }
    public String getExpiryTime() { return expirationText; }
    public boolean getShowExpiration() { return showExpiration; }

    // Editing and order
    public String getEditable() { return editable; }
    public boolean isEditable() { return Boolean.parseBoolean(editable); }
    public boolean canEdit() { return Boolean.parseBoolean(editable); }
    public boolean isEditing() { return Boolean.parseBoolean(editable); }
    public void setEditable(boolean editable) { this.editable = String.valueOf(editable); }
    public boolean getAllowPhotoNavigation() { return allowPhotoNavigation; }
    /** Place on the dashboard, from 1. */
    public int getPosition() { return position; }
    public Integer getSortKey() { return position; }
    public void setPosition(int position) { this.position = position; }
    public void setDesignReady(Boolean designReady) { this.designReady = designReady; }

    // Parts
    public CardInfo getCardInfo() { return cardDesign; }
    public CardInfo getCardDesign() { return cardDesign; }
    /** The design also carries the card's state: active, language, banner message. */
    public CardInfo getStatus() { return cardDesign; }
    public ArrayList<FormField> getFields() { return fields; }
    public ArrayList<FormField> getFormFields() { return fields; }
    public ArrayList<FormField> getCardFieldsList() { return fields; }
    public Support getSupportDetails() { return supportDetails; }
    public Support getSupportInfo() { return supportDetails; }
    public ArrayList<Support> getContacts() { return contacts; }
    // Passed as the contact list to the help screen (AppUtils.showContactFragment).
    public ArrayList<Support> getHelpNote() { return contacts; }
    public ArrayList<Support> getCardFields() { return contacts; }
    public MediaGroup getMediaGroup() { return media; }
    public MediaGroup getMedia() { return media; }
    public ArrayList<MenuLink> getMenuLinks() { return menuLinks; }
    public SsoSettings getSsoSettings() { return ssoSettings; }
    public SsoSettings getTemplateInfo() { return ssoSettings; }
    public TotpConfig getTotpConfig() { return totpConfig; }
    public InvitationInfo getInvitationInfo() { return invitationInfo; }
    public void setInvitationInfo(InvitationInfo invitationInfo) { this.invitationInfo = invitationInfo; }
    public String getCardFlag() { return cardFlag; }
    public AuthType getAuthType() { return authType; }

    /** How the holder of a card of this kind signs in: the identity provider's code, and whether by SSO. */
    public static class AuthType {
        @Expose @SerializedName("code") private String code;
        @Expose @SerializedName("is-sso-login") private Object isSsoLogin;

        public String getCode() { return code; }
        public Object getIsSsoLogin() { return isSsoLogin; }
    }

    /** Texts of the card's invitation (its help table shows when any is set). */
    public static class InvitationInfo {
        @Expose @SerializedName("title") private String title;
        @Expose @SerializedName("subtitle") private String subtitle;
        @Expose @SerializedName("footer") private String footer;

        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getFooter() { return footer; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return fromString(in.readString());
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
