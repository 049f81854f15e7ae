/*
 * Reuses SFColor's three-float storage, read and equality for an x, y, z vector, and changes only
 * the output call from putColor to putVec3f.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLTraverse;

public class SFVec3f extends SFColor {

    public SFVec3f() {
    }

    public SFVec3f(float x, float y, float z) {
        m_color = new float[] {x, y, z};
    }

    /**
     * Like SFColor, an unset vector writes nothing.
     */
    public void traverse(VRMLTraverse traverser) {
        if (m_color != null) {
            traverser.putVec3f(m_color[0], m_color[1], m_color[2]);
        }
    }
}
