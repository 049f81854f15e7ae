/*
 * Configures the inherited extension filter with a VRML description and three extensions.
 */
package com.syrofen.stdio.utils;

public class VRMLFileFilter extends ExtensionFileFilter
{
	public VRMLFileFilter()
	{
		super("VRML files", new String[] { "wrl", "vrml", "wrz" });
	}

}
