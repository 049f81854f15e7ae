/*
 * Four-byte little-endian integer decoded exactly as U32; intValue gives the signed reading.
 */
package com.syrofen.u3d.memory.datatypes;

public class I32 extends U32 {
    public I32(byte[] data) {
        super(data);
    }
}
