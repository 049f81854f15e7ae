/*
 * Base for field values that read themselves from a VRMLGetTraverse and write themselves to a
 * VRMLTraverse.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;

/**
 *  	VRML/X97 field base class.
 */

public abstract class Field
{
	public final String getType() {
		String fullFieldName = getClass().getName();
		// For "com.syrofen.stdio.vrml.fields.SFFloat" this yields "SFFloat".
		int dotPosition = fullFieldName.lastIndexOf('.');
		return fullFieldName.substring(dotPosition+1);
	}

	public abstract void read(VRMLGetTraverse traverser);
	public abstract void traverse(VRMLTraverse traverser);
}
