/*
 * Two-byte little-endian integer; shortValue gives the signed reading, intValue gives 0..65535.
 */
package com.syrofen.u3d.memory.datatypes;

public class I16 extends U16 {

    public I16(byte[] data) {
        super(data);
    }
}
