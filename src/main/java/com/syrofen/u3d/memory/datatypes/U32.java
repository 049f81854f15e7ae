/*
 * Holds a 32-bit little-endian value in a public long field, built from bytes, from two U16 halves
 * or from a raw long; toString prints it in hex.
 */
package com.syrofen.u3d.memory.datatypes;

public class U32 {
    public long m_value;

    public U32(long value) {
        m_value = value;
    }

    public U32(byte b0, byte b1, byte b2, byte b3) {
        // Bytes go in low first: b0=0x78, b1=0x56, b2=0x34, b3=0x12 gives 0x12345678.
        m_value = ((((long) b3) << 24) & 0xFFFFFFFFFF000000L) + ((b2 << 16) & 0x00000000FF0000L) + ((b1 << 8) & 0x000000000000FF00L) + (b0 & 0x00000000000000FFL);
    }

    public U32(byte[] data) {
        m_value = ((((long) data[3]) << 24) & 0xFFFFFFFFFF000000L) + ((data[2] << 16) & 0x00000000FF0000L) + ((data[1] << 8) & 0x000000000000FF00L) + (data[0] & 0x00000000000000FFL);
    }

    public void set(U16 low, U16 high) {
        // Example: low 0xBEEF and high 0xDEAD give 0xDEADBEEF.
        m_value = ((high.intValue() << 16) & 0xFFFF0000L) | (low.intValue() & 0xFFFF);
    }

    public final int intValue() {
        return (int) m_value;
    }

    public final long longValue() {
        return m_value;
    }

    @Override
    public final String toString() {
        return Long.toHexString(longValue());
    }

    public final void set(long value) {
        m_value = value;
    }
}
