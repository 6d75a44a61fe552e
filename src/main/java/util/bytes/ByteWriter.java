/*
 * Writes bits into a byte array, one byte per bit holding 1 or 0, and can stretch the result by
 * repeating each byte.
 */
package util.bytes;

final class ByteWriter {

    private final byte[] bits;
    private int position;

    ByteWriter(int size) {
        bits = new byte[size];
        position = 0;
    }

    void fill(boolean value, int length) {
        for (int i = 0; i < length; ++i) {
            // Advances the shared position; writing past size throws
            // ArrayIndexOutOfBoundsException.
            this.setBit(position++, value);
        }
    }

    byte[] repeat(int factor) {
        byte[] result = new byte[bits.length * factor];
        for (int i = 0; i < result.length; ++i) {
            // Example: bits [1,0] with factor 3 give [1,1,1,0,0,0]; factor 0 gives an empty array.
            result[i] = bits[i / factor];
        }
        return result;
    }

    void setBit(int index, boolean value) {
        bits[index] = value ? (byte) 1 : 0;
    }
}
