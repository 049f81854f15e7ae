/*
 * Holds an int array for a multi-valued integer field and writes it through putInt. Exactly one
 * value is written bare, while any other count, including none, is wrapped in startMFValue and
 * finishMFValue. The copying constructor and cloneThis duplicate the array; read and setArray keep
 * the array they are given.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.MFField;

/**
 *	Type of multiple valued field with integer.
 */
public class MFInt32 extends MFField {

    public MFInt32(){}
    public MFInt32(int[] array){
    	m_intArray = new int[array.length];
    	for(int i=0;i<array.length;i++) m_intArray[i] = array[i];
    }
    
    public final void read (VRMLGetTraverse traverser) {
     	m_intArray = traverser.getIntArray();
    }

    public final void traverse (VRMLTraverse traverser) { 
    	// One int is written bare; an empty or null array still writes the start and finish calls,
    	// giving an empty list.
    	if(m_intArray == null || m_intArray.length != 1)
			traverser.startMFValue();
		
    	if(m_intArray != null)
	    	for(int i=0;i<m_intArray.length;i++) 
	    		traverser.putInt(m_intArray[i]);
    	
		if(m_intArray == null || m_intArray.length != 1)
			traverser.finishMFValue();    	
    }
    
    public final int getLength(){
    	return m_intArray != null? m_intArray.length : 0;
    }
    
    public final int[] getArray(){
    	// Returns the live array, not a copy.
    	return m_intArray;
    }
    
    public final void setArray(int arr[]){
    	m_intArray = arr;
    }
    
    public final Field cloneThis(){
    	// The clone gets its own copy of the ints through the copying constructor.
    	return new MFInt32(m_intArray);
    }
    
    private int[] m_intArray;
}
