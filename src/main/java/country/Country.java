package country;

/** A country of the phone-number and address pickers, as listed in the countries.json asset. */
public class Country {
    private String name;
    private String code;
    private String dialCode;
    private String flagIcon;
    private String minDigits;
    private String zipType;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDialCode() { return dialCode; }
    public void setDialCode(String dialCode) { this.dialCode = dialCode; }
    public void setFlagIcon(String flagIcon) { this.flagIcon = flagIcon; }
    public void setMinDigits(String minDigits) { this.minDigits = minDigits; }
    public void setZipType(String zipType) { this.zipType = zipType; }

    /** The least number of digits a phone number of this country has. */
    public String getDetail() { return minDigits; }

    /** The list is sectioned by the first letter of the name. */
    public String getSectionName() { return name; }
}
