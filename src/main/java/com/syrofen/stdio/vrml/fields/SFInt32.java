/*
 * Holds one int that starts at 0; read fills it with getInteger, traverse writes it with putInt,
 * and cloneThis returns a new instance with the same value.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFInt32 extends SFField {

    private int m_value;

    public SFInt32() {
    }

    public SFInt32(int value) {
        m_value = value;
    }

    public final void read(VRMLGetTraverse traverser) {
        m_value = traverser.getInteger();
    }

    public final void traverse(VRMLTraverse traverser) {
        traverser.putInt(m_value);
    }

    public final int getValue() {
        return m_value;
    }

    public final void setValue(int v) {
        m_value = v;
    }

    public boolean equals(Object obj) {
        // Null matches the default 0, so equals(null) is true for a fresh instance and false once
        // the value is, say, 5.
        if (obj == null) {
            return (m_value == 0);
        }

        // The class must match exactly, so an SFInt32 never equals an SFFloat holding the same
        // number.
        if (!obj.getClass().equals(getClass())) {
            return false;
        }

        SFInt32 i = (SFInt32)obj;
        return (m_value == i.m_value);
    }

    public final Field cloneThis() {
        return new SFInt32(m_value);
    }
}
