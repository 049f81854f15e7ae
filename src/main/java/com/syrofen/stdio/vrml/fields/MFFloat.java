/*
 * Holds a float array for a multi-valued float field. The subclasses for colors, rotations and 2D
 * vectors reuse the array with a fixed stride. read takes the array from a VRMLGetTraverse, and
 * traverse writes each float through putFloat without list brackets.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.MFField;

/**
 *	Type of multiple valued field with floating point.
 */
public class MFFloat extends MFField {
	
    public final void read (VRMLGetTraverse traverser) {
    	// The traverser's array is kept as returned, not copied.
    	m_floatArray = traverser.getFloatArray();
    }

    public MFFloat(){}
    /**
     * Copies the given array, so later changes to the argument do not affect the field.
     */
    public MFFloat(float[] array){
    	m_floatArray = new float[array.length];
    	for(int i=0;i<array.length;i++) m_floatArray[i]=array[i];
    }
    
    public void traverse(VRMLTraverse traverser) {
    	if(m_floatArray != null)
    		for(int i=0;i<m_floatArray.length;i++)
    			traverser.putFloat(m_floatArray[i]);
    }
    
    public int getLength(){
    	return m_floatArray != null? m_floatArray.length : 0;
    }
    
    public final float[] getArray(){
    	// Returns the stored array itself, so changes made by the caller show up in the field.
    	return m_floatArray;
    }
    
    public final void setArray(float arr[]){
    	// Stores the reference as given; the builder passes a fresh array for each field.
    	m_floatArray = arr;
    }
    
    public Field cloneThis(){
		return new MFFloat(m_floatArray);    	
    }
    
    protected float[] m_floatArray;    
}
