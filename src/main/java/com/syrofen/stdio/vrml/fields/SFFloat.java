/*
 * Holds one float that starts at 0.0f; read fills it with getFloat, traverse writes it with
 * putFloat, and cloneThis copies the value.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFFloat extends SFField {

    private float m_value;

    public SFFloat() {
    }

    public SFFloat(float value) {
        m_value = value;
    }

    public final void read(VRMLGetTraverse traverser) {
        m_value = traverser.getFloat();
    }

    public final void traverse(VRMLTraverse traverser) {
        traverser.putFloat(m_value);
    }

    public final float getValue() {
        return m_value;
    }

    public final void setValue(float v) {
        m_value = v;
    }

    public boolean equals(Object obj) {
        // Null matches the default 0.0f, so a fresh instance equals null; because float == is
        // used, 0.0f matches -0.0f and a NaN value never matches.
        if (obj == null) {
            return (m_value == 0.0f);
        }

        // The class must match exactly, so an SFFloat never equals an instance of another field
        // type.
        if (!obj.getClass().equals(getClass())) {
            return false;
        }

        SFFloat flt = (SFFloat)obj;
        return (m_value == flt.m_value);
    }

    public final Field cloneThis() {
        return new SFFloat(m_value);
    }
}
