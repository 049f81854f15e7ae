/*
 * Swing file-chooser filter that shows every directory and accepts files whose extension is .wrl,
 * .vrml or .wrz.
 */
package com.syrofen.stdio.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class VRMLFilter extends FileFilter 
{
	public boolean accept(File f)
	{
		if(f.isDirectory())
		{
			return true;
		}

		int num = f.getName().lastIndexOf(".");
		if(num == -1)
		{
			return false;
		}
		// The extension keeps its leading dot and is compared case-sensitively, so "model.WRL" is
		// rejected.
		String extension = f.getName().substring(num);
		System.out.println(extension);
		if(extension != null) 
		{
			if(extension.equals(".wrl") ||
					extension.equals(".vrml") ||
					extension.equals(".wrz"))
			{
				return true;
			} else 
			{
				return false;
			}
		}

		return false;
	}

	//The description of this filter
	public String getDescription()
	{
		return "VRML files";
	}
}
