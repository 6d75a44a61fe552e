/*
 * Stand-in for the app's barcode-scanner module (camera and detector hardware, not in the tree and
 * not to be had on a desktop JVM): the decoded barcode that a scan hands to a BarcodeListener.
 * Only the member the app reads.
 */
package scanning;

public class Barcode {

    private final String value;

    public Barcode(String value) {
        this.value = value;
    }

    /** The decoded payload. */
    public String getValue() {
        return value;
    }
}
