package app.bitset;

import java.util.Arrays;

/**
 * Bit i lives in word i / 32 at position i % 32. Only the first size bits are valid.
 */
public final class BitVector implements Cloneable {

    private int size;
    private int[] bits;

    public BitVector() {
        this.size = 0;
        this.bits = new int[1];
    }

    /**
     * @param bits elements of the set, packed 32 bits per int
     * @param size how many elements of the set are valid
     */
    BitVector(int[] bits, int size) {
        // The array is used as given, not copied. Size must not exceed bits.length * 32.
        this.bits = bits;
        this.size = size;
    }

    private void ensureCapacity(int size) {
        if (size > bits.length * 32) {
            // Grows to exactly the words needed, so appending one bit at a time reallocates once
            // per 32 bits.
            int[] newBits = wordsFor(size);
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }
    }

    private static int[] wordsFor(int n) {
        // Rounds up: 33 bits need 2 words.
        return new int[(n + 31) / 32];
    }

    public void addBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // For non-negative size, size & 0x1F equals size % 32.
            bits[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    public void append(BitVector other) {
        int otherSize = other.size;
        // Reserving space first means addBit in the loop never reallocates.
        ensureCapacity(size + otherSize);
        // otherSize is read before the loop, so appending a vector to itself copies only its
        // original bits.
        for (int i = 0; i < otherSize; i++) {
            addBit(other.getBit(i));
        }
    }

    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        // Most significant bit first: appendBits(0b101, 3) adds 1, 0, 1. With numBits 0, nothing
        // is added.
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            addBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    @Override
    public BitVector clone() {
        return new BitVector(bits.clone(), size);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitVector)) {
            return false;
        }
        BitVector other = (BitVector) o;
        // Word arrays of different lengths compare unequal even when the valid bits match.
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(bits);
    }

    /**
     * @param i bit to get
     * @return true iff bit i is set
     */
    public boolean getBit(int i) {
        // Not checked against size. An index past the array throws ArrayIndexOutOfBoundsException.
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    /**
     * @return the number of bits in the set
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the number of bytes in the set
     */
    public int getSizeInBytes() {
        // Rounds up: 9 bits give 2 bytes.
        return (size + 7) / 8;
    }

    // Writes numBytes bytes into array from bitOffset on, most significant bit first.
    public void getBytes(int bitOffset, byte[] array, int offset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                if (getBit(bitOffset)) {
                    theByte |= 1 << (7 - j);
                }
                bitOffset++;
            }
            array[offset + i] = (byte) theByte;
        }
    }

    /**
     * @param other another bit set
     */
    public void xor(BitVector other) {
        // Only word counts are compared, not sizes. Words are xored in place.
        if (bits.length != other.bits.length) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < bits.length; i++) {
            bits[i] ^= other.bits[i];
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            // A space precedes every group of 8 bits, so 9 set bits print as " XXXXXXXX X".
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(getBit(i) ? 'X' : '.');
        }
        return result.toString();
    }
}
