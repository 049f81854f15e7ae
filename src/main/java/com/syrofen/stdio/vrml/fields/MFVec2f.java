/*
 * Stores 2D vectors as a flat float array, two floats each, and writes them through putVec2f. It
 * reuses MFFloat's storage, reading and setArray.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLTraverse;

/**
 *	Type of multiple valued field with Pair of floating point.
 */
public class MFVec2f extends MFFloat{

	public final int getLength(){
		// Integer division, so five floats count as two vectors.
		return m_floatArray != null ? m_floatArray.length / 2 : 0;
	}
    
    public void traverse(VRMLTraverse traverser) {
    	// A single vector (two floats) is written bare; any other count, including none, is
    	// wrapped in start and finish calls, e.g. six floats give start, three vectors, finish.
    	if(m_floatArray == null || m_floatArray.length != 2)
			traverser.startMFValue();
		
        if(m_floatArray != null)
        	for(int i=0;i<m_floatArray.length;i+=2) traverser.putVec2f(m_floatArray[i], m_floatArray[i+1]);
        
    	if(m_floatArray == null || m_floatArray.length != 2)
			traverser.finishMFValue();
	}
}
