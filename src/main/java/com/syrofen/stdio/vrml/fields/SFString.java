/*
 * Holds one string, read with getQuotedString and written with putString. The no-argument
 * constructor starts it as an empty string, while the other constructor and setValue accept null.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.SFField;

public class SFString extends SFField {

    private String m_value;

    public SFString() {
        m_value = "";
    }

    public SFString(String value) {
        m_value = value;
    }

    public final void read(VRMLGetTraverse traverser) {
        m_value = traverser.getQuotedString();
    }

    public final void traverse(VRMLTraverse traverser) {
        // A null value produces no output at all, whereas SFNode writes NULL for its empty case.
        if (m_value != null) {
            traverser.putString(m_value);
        }
    }

    public final String getValue() {
        return m_value;
    }

    public final void setValue(String v) {
        m_value = v;
    }

    public final Field cloneThis() {
        return new SFString(m_value);
    }
}
