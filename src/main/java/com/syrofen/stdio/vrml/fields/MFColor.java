/*
 * Stores colors as a flat float array, three floats per color, and writes them through putColor.
 * It relies on MFFloat for storage, reading and setArray.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLTraverse;

/**
 *	Type of multiple valued field with Triple of floating point.
 */
public class MFColor extends MFFloat{
	public final int getLength(){
		// Integer division, so seven floats count as two colors.
		return m_floatArray != null ? m_floatArray.length / 3 : 0;
	}
	
	public void traverse(VRMLTraverse traverser)  { 
		// A single color (three floats) is written bare; any other count, including none, is
		// wrapped in start and finish calls, e.g. six floats give start, two colors, finish.
		if(m_floatArray == null || m_floatArray.length != 3)
			traverser.startMFValue();
		
		if(m_floatArray != null)
			for(int i=0;i<m_floatArray.length;i+=3)
				traverser.putColor(m_floatArray[i], m_floatArray[i+1], m_floatArray[i+2]);
		
		if(m_floatArray == null || m_floatArray.length != 3)
			traverser.finishMFValue();
	}
}
