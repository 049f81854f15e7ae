/*
 * Holds a String array for a multi-valued string field. read takes the array from a
 * VRMLGetTraverse, and traverse writes each entry through putString without list brackets.
 * setArray and getArray share the array with the caller, while the copying constructor and
 * cloneThis duplicate it.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.MFField;

/**
 *	Type of multiple valued field with String.
 */
public class MFString extends MFField {
    
    public MFString(){}
    public MFString(String[] array){
    	m_stringArray = new String[array.length];
    	for(int i=0;i<array.length;i++) m_stringArray[i] = array[i];
    }
    
    public final void read (VRMLGetTraverse traverser) {
        // The traverser's array is kept as returned, not copied.
        m_stringArray = traverser.getStringArray();
    }

    public final void traverse (VRMLTraverse traverser) {
    	if(m_stringArray != null)
    		for(int i=0;i<m_stringArray.length;i++)
    			traverser.putString(m_stringArray[i]);
    }
    
    public final int getLength(){
    	return m_stringArray != null ? m_stringArray.length : 0;
    }
    
    public final String[] getArray(){
    	// Returns the live array, so changes by the caller show up in the field.
    	return m_stringArray;
    }
    
    public final void setArray(String[] arr){
    	m_stringArray = arr;
    }
    
    public final Field cloneThis(){
    	// The clone gets a new array holding the same String references.
    	return new MFString(m_stringArray);
    }
    
    private String[] m_stringArray;
}
