/*
 * Writes the inherited float array to the traverser as three-float vectors, one putVec3f call for
 * each group of three floats.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLTraverse;

public class MFVec3f extends MFColor {

    public MFVec3f() {
    }

    public void traverse(VRMLTraverse traverser) {
        // Exactly three floats are written as a bare single vector; null or any other length is
        // wrapped in startMFValue and finishMFValue, so a null array gives an empty wrapped value.
        if ((m_floatArray == null) || m_floatArray.length != 3) {
            traverser.startMFValue();
        }

        if (m_floatArray != null) {
            // Assumes the length is a multiple of three; six floats give two putVec3f calls, at
            // offsets 0 and 3.
            for (int i = 0; i < m_floatArray.length; i += 3) {
                traverser.putVec3f(m_floatArray[i], m_floatArray[i + 1], m_floatArray[i + 2]);
            }
        }

        if ((m_floatArray == null) || m_floatArray.length != 3) {
            traverser.finishMFValue();
        }
    }
}
