/*
 * Holds a 16-bit little-endian value as an int in 0..65535, built from bytes, from two U8 halves
 * or from a masked int.
 */
package com.syrofen.u3d.memory.datatypes;

public class U16 {
    private int m_value;

    public U16() {
    }

    public U16(byte[] data) {
        // Example: bytes {0x34, 0x12} give 0x1234.
        m_value = ((data[1] << 8) & 0x00000000FF00) + (data[0] & 0x0000000000FF);
    }

    public void set(U8 low, U8 high) {
        m_value = ((high.shortValue() << 8) & 0xFF00) | (low.shortValue() & 0xFF);
    }

    public void set(int value) {
        m_value = 0xFFFF & value;
    }

    public final short shortValue() {
        return (short) m_value;
    }

    public final int intValue() {
        return m_value;
    }
}
