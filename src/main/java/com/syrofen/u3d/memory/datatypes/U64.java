/*
 * Decodes eight little-endian bytes into a raw long; values at or above 2^63 come out negative
 * because Java's long is signed.
 */
package com.syrofen.u3d.memory.datatypes;

public class U64 {
    public final long m_value;

    public U64(byte[] data) {
        long l = 0;
        // data must hold at least eight bytes; data[0] is the least significant.
        l += ((long) data[0] & 0xffL) << (0);
        l += ((long) data[1] & 0xffL) << (8);
        l += ((long) data[2] & 0xffL) << (16);
        l += ((long) data[3] & 0xffL) << (24);
        l += ((long) data[4] & 0xffL) << (32);
        l += ((long) data[5] & 0xffL) << (40);
        l += ((long) data[6] & 0xffL) << (48);
        l += ((long) data[7] & 0xffL) << (56);
        m_value = l;
    }

    public final long longValue() {
        return m_value;
    }
}
