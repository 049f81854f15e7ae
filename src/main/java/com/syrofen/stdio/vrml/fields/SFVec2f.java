/*
 * Holds a two-float vector that stays null until the array constructor, read or setValue fills it;
 * traverse writes it with putVec2f and writes nothing while it is unset.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFVec2f extends SFField {

    private float[] m_vec2f;

    public SFVec2f() {
    }

    /**
     * Copies only the first two elements into a new array, so a longer caller array is allowed and
     * later changes to it are not seen: {1, 2, 3} stores {1, 2}.
     */
    public SFVec2f(float[] array) {
        m_vec2f = new float[] {array[0], array[1]};
    }

    public final void read(VRMLGetTraverse traverser) {
        float x = traverser.getFloat();
        float y = traverser.getFloat();
        m_vec2f = new float[] {x, y};
    }

    public final void traverse(VRMLTraverse traverser) {
        if (m_vec2f != null) {
            traverser.putVec2f(m_vec2f[0], m_vec2f[1]);
        }
    }

    public final float[] getValue() {
        return m_vec2f;
    }

    public final void setValue(float x, float y) {
        m_vec2f = new float[] {x, y};
    }

    /**
     * Passing this field's array through the copying constructor gives the clone an array of its
     * own.
     */
    public final Field cloneThis() {
        return new SFVec2f(m_vec2f);
    }
}
