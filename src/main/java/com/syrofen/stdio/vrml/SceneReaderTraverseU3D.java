/*
 * Loads a native library from the directory holding this class's code at class initialization, and
 * exposes a native reader that feeds a U3D file into a VRMLTraverse.
 */
package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLTraverse;

import java.net.URL;
import java.net.URLDecoder;

public class SceneReaderTraverseU3D 
{
	
	static {
		try {
			Class thisClass = Class.forName("com.syrofen.stdio.vrml.SceneReaderTraverseU3D");
			URL go = thisClass.getProtectionDomain().getCodeSource().getLocation();

			// A literal "+" is escaped first, since URLDecoder would otherwise turn it into a
			// space.
			String path = URLDecoder.decode(go.getFile().replace("+", "%2B"), "UTF-8");

			int lastS = path.lastIndexOf("\\");
			if(lastS == -1)
				lastS = path.lastIndexOf("/");

			String libPath = path.substring(0, lastS + 1) + "u3d_for_ig.dll";


			System.load(libPath);
			
		} catch (Throwable e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	
	public native static String readU3DScene(String fileName, VRMLTraverse traverse);

}
