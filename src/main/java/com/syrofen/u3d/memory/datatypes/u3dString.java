/*
 * Wraps raw string bytes by reference; stringValue decodes them with the platform default charset.
 */
package com.syrofen.u3d.memory.datatypes;

public class u3dString {
    private final byte[] m_value;

    public u3dString(byte[] data) {
        m_value = data;
    }

    public final byte[] byteValue() {
        return m_value;
    }

    public final String stringValue() {
        return new String(m_value);
    }
}
