/*
 * Holds a time as a double that starts at 0.0; read fills it with getDouble, traverse writes it
 * with putTime, and cloneThis copies the value.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFTime extends SFField {

    private double m_value;

    public SFTime() {
    }

    public SFTime(double value) {
        m_value = value;
    }

    /**
     * Reads a double rather than a float, so a value keeps double precision through a read and
     * write.
     */
    public final void read(VRMLGetTraverse traverser) {
        m_value = traverser.getDouble();
    }

    public final void traverse(VRMLTraverse traverser) {
        traverser.putTime(m_value);
    }

    public final double getValue() {
        return m_value;
    }

    public final void setValue(double v) {
        m_value = v;
    }

    public final Field cloneThis() {
        return new SFTime(m_value);
    }
}
