package com.syrofen.stdio.vrml;

/**
 *  	VRML/X97 MFField classes base.
 */

public abstract class MFField extends Field
{
	/**
	 * Number of elements held by a multi-valued field.
	 */
	public abstract int getLength();
}
