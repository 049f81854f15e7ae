/*
 * Holds one boolean that defaults to false; read fills it with getBoolean, traverse writes it with
 * putBool, and cloneThis copies the value into a new instance.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFBool extends SFField {

    private boolean m_value;

    public SFBool() {
    }

    public SFBool(boolean value) {
        m_value = value;
    }

    public final void read(VRMLGetTraverse traverser) {
        m_value = traverser.getBoolean();
    }

    public final void traverse(VRMLTraverse traverser) {
        traverser.putBool(m_value);
    }

    public final boolean getValue() {
        return m_value;
    }

    public final void setValue(boolean v) {
        m_value = v;
    }

    /**
     * A null argument counts as equal to the default false, so equals(null) is true only while the
     * value is false; the classes must match exactly, so a subclass instance never compares equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return !m_value;
        }

        if (!obj.getClass().equals(getClass())) {
            return false;
        }

        SFBool other = (SFBool)obj;
        return (m_value == other.m_value);
    }

    public final Field cloneThis() {
        return new SFBool(m_value);
    }
}
