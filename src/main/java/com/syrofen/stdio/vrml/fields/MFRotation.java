/*
 * Stores rotations as a flat float array, four floats each (axis x, y, z, angle), and writes them
 * through putRotation. It reuses MFFloat's storage and reading, and keeps its own type when
 * cloned.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;

/**
 *	Type of multiple valued field with rotation (x, y, z, angle).
 */
public class MFRotation extends MFFloat {
	public MFRotation(){}
	public MFRotation(float[] array){
		m_floatArray = new float[array.length];
		for(int i=0;i<array.length;i++) m_floatArray[i]=array[i];		
	}
	
	public final int getLength(){
		// Integer division, so nine floats count as two rotations.
		return m_floatArray != null ? m_floatArray.length / 4 : 0;
	}
	
	public void traverse(VRMLTraverse traverser)  { 
		// Writes each group of four floats, without list start or finish calls.
		if(m_floatArray != null)
			for(int i=0;i<m_floatArray.length;i+=4)
				traverser.putRotation(m_floatArray[i], m_floatArray[i+1], 
								      m_floatArray[i+2], m_floatArray[i+3]);
	}
    
    public final Field cloneThis(){
    	// Returning an MFRotation keeps the four-float grouping in the copy.
    	return new MFRotation(m_floatArray);
    }	
}
