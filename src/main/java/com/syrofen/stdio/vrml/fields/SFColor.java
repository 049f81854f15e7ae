/*
 * Holds a red, green and blue triple as a float array that stays null until a constructor, read or
 * setValue fills it. read takes three floats in order and traverse writes them with putColor. Each
 * setter builds a fresh array rather than editing the old one, and SFVec3f reuses this storage.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFColor extends SFField {

    /**
     * Protected so SFVec3f can fill it; every assignment shown builds a three-element array.
     */
    protected float[] m_color;

    public SFColor() {
    }

    public SFColor(float r, float g, float b) {
        m_color = new float[] {r, g, b};
    }

    public final void read(VRMLGetTraverse traverser) {
        float r = traverser.getFloat();
        float g = traverser.getFloat();
        float b = traverser.getFloat();
        m_color = new float[] {r, g, b};
    }

    /**
     * Nothing is written while the colour is unset.
     */
    public void traverse(VRMLTraverse traverser) {
        if (m_color != null) {
            traverser.putColor(m_color[0], m_color[1], m_color[2]);
        }
    }

    /**
     * Returns the stored array itself, so a caller who edits it changes this field.
     */
    public final float[] getValue() {
        return m_color;
    }

    public final void setValue(float r, float g, float b) {
        m_color = new float[] {r, g, b};
    }

    public boolean equals(Object obj) {
        // Null is treated as equal to an unset or all-zero colour: (0,0,0) gives true, (1,0,0)
        // gives false.
        if (obj == null) {
            return (m_color == null) ? true : (m_color[0] == 0.0f) && (m_color[1] == 0.0f)
                                           && (m_color[2] == 0.0f);
        }

        if (!obj.getClass().equals(getClass())) {
            return false;
        }

        SFColor vec = (SFColor)obj;

        // Covers the same array and also both arrays being null.
        if (m_color == vec.m_color) {
            return true;
        }

        if (m_color == null || vec.m_color == null) {
            return false;
        }

        return (m_color[0] == vec.m_color[0]) && (m_color[1] == vec.m_color[1])
               && (m_color[2] == vec.m_color[2]);
    }

    public final Field cloneThis() {
        return new SFColor(m_color[0], m_color[1], m_color[2]);
    }
}
