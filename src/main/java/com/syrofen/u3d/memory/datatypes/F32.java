package com.syrofen.u3d.memory.datatypes;

public class F32 {
    private final float m_value;

    /**
     * Four bytes are assembled little-endian, and the bits are then taken as an IEEE 754 float,
     * not converted numerically.
     */
    public F32(byte[] data) {
        int value = 0;
        // & 0xff is needed because Java bytes are signed; without it, 0x80 would carry sign bits
        // into the upper bytes. Bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f. Only
        // data[0] to data[3] are read.
        value += (data[0] & 0xff);
        value += (data[1] & 0xff) << 8;
        value += (data[2] & 0xff) << 16;
        value += (data[3] & 0xff) << 24;
        m_value = Float.intBitsToFloat(value);
    }

    /**
     * Returns data as float value
     *
     * @return value of float as float type.
     */
    public final float floatValue() {
        return m_value;
    }
}
