/*
 * Maps a card's JSON onto one object through Gson field names. The JSON covers banner, card body,
 * moderation and animation styling, activity and moderation flags, and offline settings. It also
 * carries the card-info fields: id, name, template, organization, URLs, form fields and contacts.
 * Most members are getters, and several return the same field under other names, so callers that
 * expect differently named accessors can share one object. Only a few styling and flag fields have
 * setters.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CardInfo implements Parcelable {

    /**
     * Nested object holding the offline template and activation links; null when the JSON has no
     * such key.
     */
    @Expose
    @SerializedName("offline-card-settings")
    private OfflineCardSettings offlineCardSettings;
    @Expose
    @SerializedName("card-status")
    private CardStatus cardStatus;
    /**
     * Colors are kept as the strings sent, with no parsing; several getters below hand them out
     * typed as Object.
     */
    @Expose
    @SerializedName("banner-label-color")
    private String bannerLabelColor;
    @Expose
    @SerializedName("banner-bg-color")
    private String bannerBgColor;
    @Expose
    @SerializedName("banner-info-url")
    private String bannerInfoUrl;
    @Expose
    @SerializedName("banner-text")
    private String bannerText;
    @Expose
    @SerializedName("card-bodyview-label-color")
    private String cardBodyViewLabelColor;
    @Expose
    @SerializedName("card-bodyview-bg-color")
    private String cardBodyViewBgColor;
    @Expose
    @SerializedName("card-label-color")
    private String cardLabelColor;
    @Expose
    @SerializedName("card-bg-color")
    private String cardBgColor;
    /**
     * Boxed, so it can be null; isActive and isValid both treat null as false.
     */
    @Expose
    @SerializedName("card-active")
    private Boolean cardActive;
    @Expose
    @SerializedName("card-action-info")
    private CardActionInfo cardActionInfo;
    @Expose
    @SerializedName("card-logo-url")
    private String cardLogoUrl;
    @Expose
    @SerializedName("card-footer-image")
    private String cardFooterImage;
    @Expose
    @SerializedName("card-text")
    private String cardText;
    /**
     * Boxed float, null when card-tint is absent; no range is enforced here.
     */
    @Expose
    @SerializedName("card-tint")
    private Float cardTint;
    @Expose
    @SerializedName("card-logo-type")
    private String cardLogoType;
    @Expose
    @SerializedName("moderation-text")
    private String moderationText;
    @Expose
    @SerializedName("moderation-label-color")
    private String moderationLabelColor;
    @Expose
    @SerializedName("moderation-bg-color")
    private String moderationBgColor;
    @Expose
    @SerializedName("card-animation-color")
    private String cardAnimationColor;

    /**
     * Read through both getLanguage and getLocale.
     */
    @Expose
    @SerializedName("language")
    private String language = "en";

    private boolean flagged = false;


    @Expose
    @SerializedName("card-hologram")
    private Boolean cardHologram;
    @Expose
    @SerializedName("card-animation")
    private Boolean cardAnimation;

    /**
     * Three states: true, false or null. writeToParcel and the Parcel constructor keep all three.
     */
    @Expose
    @SerializedName("under-moderation")
    private Boolean underModeration;
    @Expose
    @SerializedName("signature")
    private Boolean signature;
    @Expose
    @SerializedName("profile-picture")
    private Boolean profilePicture;

    // The card-info part (the card as the card-info request returns it)
    @Expose @SerializedName("card-id") private String cardId;
    /**
     * Returned by both getCardName and getTemplateName.
     */
    @Expose @SerializedName("card-name") private String cardName;
    @Expose @SerializedName("card-title") private String cardTitle;
    // A card's own JSON (app.card.Card) names these card-template-id and organization.
    @Expose @SerializedName(value = "template-id", alternate = "card-template-id") private String templateId;
    /**
     * On reading, Gson accepts either key, while writing uses organization-name; if both keys
     * appear, the later one in the JSON wins. Four getters return this field.
     */
    @Expose @SerializedName(value = "organization-name", alternate = "organization") private String organizationName;
    @Expose @SerializedName("feedback-url") private String feedbackUrl;
    @Expose @SerializedName("terms-url") private String termsUrl;
    @Expose @SerializedName("issuance-type") private String issuanceType;
    @Expose @SerializedName("barcode-type") private String barcodeType;
    /**
     * Primitive, so a missing key reads as false rather than null; the same holds for
     * signatureRequired.
     */
    @Expose @SerializedName("editable") private boolean editable;
    @Expose @SerializedName("signature-required") private boolean signatureRequired;
    /**
     * List of form fields as sent; null when the key is missing. getFields and getFormFields
     * return this same list, not a copy.
     */
    @Expose @SerializedName("card-fields") private ArrayList<FormField> fields;
    @Expose @SerializedName("support-details") private Support supportDetails;
    @Expose @SerializedName("contacts") private ArrayList<Support> contacts;
    @Expose @SerializedName("card-type") private String cardType;
    @Expose @SerializedName("secondary-emails") private ArrayList<String> secondaryEmails;


    // Only the moderation flag travels through the parcel
    protected CardInfo(Parcel in) {
        // Reverses writeToParcel's encoding: 0 gives null, 1 gives true, and any other byte,
        // normally 2, gives false.
        byte underModTmp = in.readByte();
        underModeration = underModTmp == 0 ? null : underModTmp == 1;
    }

    /**
     * Rebuilds a card from a Parcel through the protected constructor.
     */
    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };

    public void setBannerBgColor(String bannerBgColor) {
        this.bannerBgColor = bannerBgColor;
    }

    public void setBannerLabelColor(String bannerLabelColor) {
        this.bannerLabelColor = bannerLabelColor;
    }

    public void setBannerText(String bannerText) {
        this.bannerText = bannerText;
    }

    public void setCardActive(Boolean cardActive) {
        this.cardActive = cardActive;
    }

    public void setCardAnimation(Boolean cardAnimation) {
        this.cardAnimation = cardAnimation;
    }

    public void setCardBgColor(String card_bg_color) {
        this.cardBgColor = card_bg_color;
    }

    public void setCardBodyViewBgColor(String cardBodyViewBgColor) {
        this.cardBodyViewBgColor = cardBodyViewBgColor;
    }

    public void setCardBodyViewLabelColor(String cardBodyViewLabelColor) {
        this.cardBodyViewLabelColor = cardBodyViewLabelColor;
    }

    public void setCardLabelColor(String cardLabelColor) {
        this.cardLabelColor = cardLabelColor;
    }

    public void setCardTint(Float cardTint) {
        this.cardTint = cardTint;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setModerationText(String moderation_text) {
        this.moderationText = moderation_text;
    }

    public void setSignature(Boolean signature) {
        this.signature = signature;
    }

    public void setUnderModeration(Boolean underModeration) {
        this.underModeration = underModeration;
    }

    /**
     * Declared to return Object although the field is a String, so callers must cast or call
     * toString.
     */
    public Object getBannerBgColor() {
        return this.bannerBgColor;
    }

    public Object getBannerLabelColor() {
        return this.bannerLabelColor;
    }

    public String getBannerText() {
        return this.bannerText;
    }

    public CardActionInfo getCardActionInfo() {
        return this.cardActionInfo;
    }

    /**
     * Alias of getCardActionInfo.
     */
    public CardActionInfo getActionInfo() {
        return this.cardActionInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getCardActive() {
        return this.cardActive;
    }

    public Boolean getCardAnimation() {
        return this.cardAnimation;
    }

    public Object getCardAnimationColor() {
        return this.cardAnimationColor;
    }

    public String getCardBgColor() {
        return this.cardBgColor;
    }

    public String getCardBodyViewBgColor() {
        return this.cardBodyViewBgColor;
    }

    public String getCardBodyViewLabelColor() {
        return this.cardBodyViewLabelColor;
    }

    public Object getCardFooterImage() {
        return this.cardFooterImage;
    }

    public String getCardLabelColor() {
        return this.cardLabelColor;
    }

    public String getCardLogoType() {
        return this.cardLogoType;
    }

    public String getCardLogoUrl() {
        return this.cardLogoUrl;
    }

    public CardStatus getCardStatus() {
        return this.cardStatus;
    }

    /**
     * getCardStatus, getStatusObject and getStatus all return the same status object.
     */
    public CardStatus getStatusObject() {
        return this.cardStatus;
    }

    public CardStatus getStatus() {
        return this.cardStatus;
    }

    public Float getCardTint() {
        return this.cardTint;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public String getLanguage() {
        return this.language;
    }

    public Object getModerationBgColor() {
        return this.moderationBgColor;
    }

    public Object getModerationLabelColor() {
        return this.moderationLabelColor;
    }

    public String getModerationText() {
        return this.moderationText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packs the nullable flag into one byte: null as 0, true as 1, false as 2. For example,
        // Boolean.FALSE is written as 2 and read back as false.
        dest.writeByte((byte) (underModeration == null ? 0 : underModeration ? 1 : 2));
    }

    public OfflineCardSettings getOfflineCardSettings() {
        return this.offlineCardSettings;
    }

    public Boolean getSignature() {
        return this.signature;
    }

    public Boolean getUnderModeration() {
        return this.underModeration;
    }

    public Boolean getProfilePicture() {
        return this.profilePicture;
    }

    // The card's state, as Card.getStatus() callers read it: active, language, banner message.
    public boolean isActive() {
        // Boolean.TRUE.equals avoids unboxing a null, so a missing card-active gives false here.
        return Boolean.TRUE.equals(this.cardActive);
    }

    public boolean isValid() {
        return Boolean.TRUE.equals(this.cardActive);
    }

    public String getLocale() {
        return this.language;
    }

    public String getMessage() {
        return this.bannerText;
    }

    /**
     * True for null or an empty string; a banner of only spaces counts as non-empty.
     */
    public boolean isEmpty() {
        return this.bannerText == null || this.bannerText.isEmpty();
    }

    public String getCardId() { return cardId; }
    public String getCardName() { return cardName; }
    /**
     * Returns cardName, not templateId.
     */
    public String getTemplateName() { return cardName; }
    public String getCardTitle() { return cardTitle; }
    public String getTemplateId() { return templateId; }
    public String getOrganizationName() { return organizationName; }
    public String getInstitutionName() { return organizationName; }
    // Passed as the institution name to the help screen (AppUtils.showContactFragment).
    public String getSubtitle() { return organizationName; }
    public String getOrganisationName() { return organizationName; }
    /**
     * Returns feedbackUrl under another name.
     */
    public String getContactExtra() { return feedbackUrl; }
    public String getTermsUrl() { return termsUrl; }
    public String getIssuanceType() { return issuanceType; }
    public String getBarcodeType() { return barcodeType; }
    public boolean isEditable() { return editable; }
    public boolean isSignatureRequired() { return signatureRequired; }
    /**
     * Returns the live list, so a caller that edits it changes this card's fields.
     */
    public ArrayList<FormField> getFields() { return fields; }
    public ArrayList<FormField> getFormFields() { return fields; }
    public Support getSupportDetails() { return supportDetails; }
    public Support getContactInfo() { return supportDetails; }
    public ArrayList<Support> getContacts() { return contacts; }
    public ArrayList<Support> getContactDetails() { return contacts; }
    public String getCardType() { return cardType; }
    public ArrayList<String> getSecondaryEmails() { return secondaryEmails; }

    // The card-level status label (used when the status object is off) is the banner.
    public Object getStatusBgColor() { return bannerBgColor; }
    public Object getStatusTextColor() { return bannerLabelColor; }
    public String getStatusText() { return bannerText; }
}
