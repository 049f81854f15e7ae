/*
 * Holds a rotation as four floats: an axis x, y, z followed by an angle a. read takes four floats
 * in that order, traverse writes them with putRotation, and each setter replaces the whole array.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFRotation extends SFField {

    private float[] m_rotation;

    /**
     * The default is angle 0 about the z axis (0, 0, 1), so a fresh instance describes no
     * rotation.
     */
    public SFRotation() {
        m_rotation = new float[] {0, 0, 1, 0};
    }

    public SFRotation(float x, float y, float z, float a) {
        m_rotation = new float[] {x, y, z, a};
    }

    public final void read(VRMLGetTraverse traverser) {
        float x = traverser.getFloat();
        float y = traverser.getFloat();
        float z = traverser.getFloat();
        float a = traverser.getFloat();
        m_rotation = new float[] {x, y, z, a};
    }

    public final void traverse(VRMLTraverse traverser) {
        if (m_rotation != null) {
            traverser.putRotation(m_rotation[0], m_rotation[1], m_rotation[2], m_rotation[3]);
        }
    }

    /**
     * Returns the live array in x, y, z, a order; editing it changes this field.
     */
    public final float[] getValue() {
        return m_rotation;
    }

    public final void setValue(float x, float y, float z, float a) {
        m_rotation = new float[] {x, y, z, a};
    }

    public final Field cloneThis() {
        return new SFRotation(m_rotation[0], m_rotation[1], m_rotation[2], m_rotation[3]);
    }
}
