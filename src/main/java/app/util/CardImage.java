/*
 * Names the two card image assets by the file name that getFileName returns.
 */
package app.util;

public enum CardImage {
    CARD_FOOTER("card_footer.png"),
    CARD_LOGO("card_logo.png");

    private final String fileName;

    CardImage(String fileName) {
        this.fileName = fileName;
    }

    public final String getFileName() {
        return this.fileName;
    }
}
