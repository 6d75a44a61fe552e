/*
 * Describes one form field of a card, read from JSON under field-* keys and passed between Android
 * components as a Parcel. Most flags are boxed Booleans, so a flag can be true, false or unset.
 * The Parcel code carries that third state in a byte, while getFlag, getFieldEditable and
 * getFieldRequired fold unset into false. compareTo gives a sort order by editability. The public
 * constructor builds a field in code from the values it takes and leaves the rest at null or 0.
 */
package app.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormField implements Parcelable, Comparable<FormField> {
    @Expose
    @SerializedName("field-type")
    private String type;
    @Expose
    @SerializedName("field-label")
    private String label;
    @Expose
    @SerializedName("field-tip")
    private String tip;
    @Expose
    @SerializedName("field-key")
    private String key;
    @Expose
    @SerializedName("field-value")
    private String value;
    @Expose
    @SerializedName("field-value-visible")
    private Boolean valueVisible;
    @Expose
    @SerializedName("field-editable")
    private Boolean editable;
    @Expose
    @SerializedName("field-moderation-required")
    private Boolean moderationRequired;
    /**
     * Primitive, so a missing key reads as 0 rather than null; minLength behaves the same way.
     */
    @Expose
    @SerializedName("field-max-length")
    private int maxLength;
    @Expose
    @SerializedName("field-min-length")
    private int minLength;
    @Expose
    @SerializedName("field-required")
    private Boolean required;
    @Expose
    @SerializedName("field-visible")
    private Boolean visible;
    @Expose
    @SerializedName("field-source")
    private String source;
    @Expose
    @SerializedName("field-source-key")
    private String sourceKey;
    @Expose
    @SerializedName("field-disable-deeplink")
    private Boolean disableDeeplink;
    @Expose
    @SerializedName("field-format")
    private String format;
    /**
     * Not written to the parcel, so a field rebuilt from one has displayInfo null.
     */
    @Expose
    @SerializedName("field-display-info")
    private FieldDisplayInfo displayInfo;
    @Expose
    @SerializedName("field-from-profile")
    private Boolean fromProfile;

    /**
     * Reads in exactly the order writeToParcel writes: five strings, three flag bytes, two ints,
     * two flag bytes, two strings, a flag byte, format, then a last flag byte. A new field must go
     * at the same spot in both methods, or every later value is read from the wrong slot.
     */
    protected FormField(Parcel in) {
        type = in.readString();
        label = in.readString();
        tip = in.readString();
        key = in.readString();
        value = in.readString();
        byte valueVisibleTmp = in.readByte();
        // 0 means null; 1 is true and any other byte, normally 2, is false.
        valueVisible = valueVisibleTmp == 0 ? null : valueVisibleTmp == 1;
        byte editableTmp = in.readByte();
        editable = editableTmp == 0 ? null : editableTmp == 1;
        byte moderationRequiredTmp = in.readByte();
        moderationRequired = moderationRequiredTmp == 0 ? null : moderationRequiredTmp == 1;
        maxLength = in.readInt();
        minLength = in.readInt();
        byte requiredTmp = in.readByte();
        required = requiredTmp == 0 ? null : requiredTmp == 1;
        byte visibleTmp = in.readByte();
        visible = visibleTmp == 0 ? null : visibleTmp == 1;
        source = in.readString();
        sourceKey = in.readString();
        byte disableDeeplinkTmp = in.readByte();
        disableDeeplink = disableDeeplinkTmp == 0 ? null : disableDeeplinkTmp == 1;
        format = in.readString();
        byte fromProfileTmp = in.readByte();
        fromProfile = fromProfileTmp == 0 ? null : fromProfileTmp == 1;
    }

    public static final Creator<FormField> CREATOR = new Creator<FormField>() {
        @Override
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        @Override
        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

    /**
     * required, visible, source, sourceKey, disableDeeplink, displayInfo and fromProfile stay null
     * here, and minLength stays 0.
     */
    public FormField(String type, String label, String tip, String key, String value, Boolean valueVisible, Boolean editable, Boolean moderationRequired, int maxLength, String format) {
        this.type = type;
        this.label = label;
        this.tip = tip;
        this.key = key;
        this.value = value;
        this.valueVisible = valueVisible;
        this.editable = editable;
        this.maxLength = maxLength;
        this.moderationRequired = moderationRequired;
        this.format = format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setModerationRequired(Boolean moderationRequired) {
        this.moderationRequired = moderationRequired;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Orders fields by their editable flag
    @Override
    public int compareTo(FormField o) {
        // Non-editable fields sort before editable ones. This returns 1 when only this field is
        // editable and -1 when only the other one is. A null flag counts as not editable, and two
        // fields with the same flag compare as 0.
        return Boolean.compare(Boolean.TRUE.equals(editable), Boolean.TRUE.equals(o.editable));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FieldDisplayInfo getDisplayInfo() {
        return this.displayInfo;
    }

    public Boolean getEditable() {
        return this.editable;
    }

    public String getFormat() {
        return this.format;
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public int getMinLength() {
        return this.minLength;
    }

    public Boolean getModerationRequired() {
        return this.moderationRequired;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public String getSource() {
        return this.source;
    }

    public String getSourceKey() {
        return this.sourceKey;
    }

    public String getTip() {
        return this.tip;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(tip);
        dest.writeString(key);
        dest.writeString(value);
        // Null as 0, true as 1, false as 2; for example, valueVisible false is written as 2 and
        // read back as false.
        dest.writeByte((byte) (valueVisible == null ? 0 : valueVisible ? 1 : 2));
        dest.writeByte((byte) (editable == null ? 0 : editable ? 1 : 2));
        dest.writeByte((byte) (moderationRequired == null ? 0 : moderationRequired ? 1 : 2));
        dest.writeInt(maxLength);
        dest.writeInt(minLength);
        dest.writeByte((byte) (required == null ? 0 : required ? 1 : 2));
        dest.writeByte((byte) (visible == null ? 0 : visible ? 1 : 2));
        dest.writeString(source);
        dest.writeString(sourceKey);
        dest.writeByte((byte) (disableDeeplink == null ? 0 : disableDeeplink ? 1 : 2));
        dest.writeString(format);
        dest.writeByte((byte) (fromProfile == null ? 0 : fromProfile ? 1 : 2));
    }

    public String getValue() {
        return this.value;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns the boxed flag, which may be null, unlike getFieldEditable.
     */
    public Boolean isEditable() {
        return this.editable;
    }

    public Boolean isRequired() {
        return this.required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean isVisible() {
        return this.visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes the same field as setTip, so getTip returns the hint.
     */
    public void setHint(String hint) {
        this.tip = hint;
    }

    public Boolean isFromProfile() {
        return this.fromProfile;
    }

    public void setFromProfile(Boolean fromProfile) {
        this.fromProfile = fromProfile;
    }

    /** Set on the "thumb" field when it is shown: the card then keeps a photo place. */
    public boolean getFlag() {
        return Boolean.TRUE.equals(this.visible);
    }

    /**
     * Null counts as false, so callers get a plain boolean without risking an unboxing error.
     */
    public boolean getFieldEditable() {
        return Boolean.TRUE.equals(this.editable);
    }

    /**
     * Same null-as-false rule, applied to the required flag.
     */
    public boolean getFieldRequired() {
        return Boolean.TRUE.equals(this.required);
    }
}
