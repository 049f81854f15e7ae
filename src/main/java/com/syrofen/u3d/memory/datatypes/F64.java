/*
 * Decodes eight little-endian bytes into an immutable double; data must hold at least eight bytes.
 */
package com.syrofen.u3d.memory.datatypes;

public class F64 {
    private final double m_value;

    public F64(byte[] data) {
        long value = 0;
        // Each byte is masked to 0..255 before shifting so sign extension cannot leak upward;
        // data[0] fills the lowest bits and data[7] the sign and exponent.
        value += ((long) data[0] & 0xffL) << (0);
        value += ((long) data[1] & 0xffL) << (8);
        value += ((long) data[2] & 0xffL) << (16);
        value += ((long) data[3] & 0xffL) << (24);
        value += ((long) data[4] & 0xffL) << (32);
        value += ((long) data[5] & 0xffL) << (40);
        value += ((long) data[6] & 0xffL) << (48);
        value += ((long) data[7] & 0xffL) << (56);
        m_value = Double.longBitsToDouble(value);
    }

    /**
     * Returns data as double value
     *
     * @return value of double as double type.
     */
    public final double doubleValue() {
        return m_value;
    }
}
