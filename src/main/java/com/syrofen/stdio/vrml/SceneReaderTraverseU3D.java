package com.syrofen.stdio.vrml;

import com.syrofen.stdio.VRMLTraverse;

import java.net.URL;

public class SceneReaderTraverseU3D 
{
	
	static {
		try {
			Class thisClass = Class.forName("com.syrofen.stdio.vrml.SceneReaderTraverseU3D");
			// The native library is expected next to the class's own code location, whether that
			// is a jar or a directory.
			URL go = thisClass.getProtectionDomain().getCodeSource().getLocation();

			String path = go.getFile();

			// Decodes only the "%20" escape, so paths with spaces load correctly.
			while(path.indexOf("%20") != -1)
			{
				String before = path.substring(0, path.indexOf("%20"));
				String after = path.substring(path.indexOf("%20") + 3, path.length());
				path = before + " " + after;
			}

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
