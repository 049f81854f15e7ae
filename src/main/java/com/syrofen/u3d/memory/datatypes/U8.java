/*
 * Holds one unsigned byte as a short in 0..255; set stores any short without masking.
 */
package com.syrofen.u3d.memory.datatypes;

public class U8 {
    private short m_value = 0;

    public U8() {
    }

    public U8(byte[] data) {
        m_value = (short) (data[0] & 0x000000ff);
    }

    public short shortValue() {
        return m_value;
    }

    public void set(short value) {
        m_value = value;
    }
}
