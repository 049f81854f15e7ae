/*
 * Holds a double array of times for a multi-valued time field. read discards any stored times and
 * traverse writes nothing, so values reach the field only through the copying constructor or
 * setArray. The builder fills it that way from its float buffer.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.MFField;

/**
 *	Type of multiple valued field with double floating point.
 */
public class MFTime extends MFField {
    public MFTime(){}
    public MFTime(double[] array){
    	m_doubleArray = new double[array.length];
    	for(int i=0; i< array.length;i++) m_doubleArray[i]=array[i];
    }
    
    public final void read (VRMLGetTraverse traverser) {
    	// Nothing is parsed; the field is simply left empty.
    	m_doubleArray = null;
    }

    /**
     * traverse will do nothing additional
     */
    public final void traverse (VRMLTraverse traverser) { 
    }
    
    public final int getLength(){
    	return m_doubleArray != null ? m_doubleArray.length : 0;
    }
    
    public final double[] getArray(){
    	// Returns the live array, not a copy.
    	return m_doubleArray;
    }
    
    public final void setArray(double [] arr){
    	m_doubleArray = arr;
    }
    
    public final Field cloneThis(){
    	// The clone gets its own copy of the doubles.
    	return new MFTime(m_doubleArray);
    }
    
    private double[] m_doubleArray;    
}
