/*
 * Immutable, non-negative width-and-height pair with value equality; the constructor throws
 * IllegalArgumentException if either side is negative.
 */
package barcode;

public final class Dimension {
    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && this.width == ((Dimension) o).width && this.height == ((Dimension) o).height;
    }

    @Override
    public int hashCode() {
        // For example, 2x3 hashes to 2 * 32713 + 3 = 65429.
        return this.width * 32713 + this.height;
    }

    @Override
    public String toString() {
        // Renders the width, "x" and the height, as in "2x3".
        return this.width + "x" + this.height;
    }
}
