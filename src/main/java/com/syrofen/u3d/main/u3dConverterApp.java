/*
 * Command-line entry point that reads the U3D file named by the first argument and parses it into
 * a u3dScene. It converts that scene into a VRML Scene through a TraverseSceneBuilder, then writes
 * it as UTF-8 text to the file named by the second argument.
 */
package com.syrofen.u3d.main;

import com.syrofen.stdio.utils.FileUtils;
import com.syrofen.stdio.utils.TextWriter;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class u3dConverterApp {
    public static void main(String[] args) throws Exception
    {
        // Reading U3D File: args[0] is the .u3d to read, args[1] the .wrl to write
        String tempPath = args[0];
        URL filename = new File(tempPath).toURI().toURL();
        String file = FileUtils.getFileName(filename);
        Scene dst  = new Scene();
        TraverseSceneBuilder tr = new TraverseSceneBuilder(dst);
        u3dScene u3dScene = new u3dScene();
        u3dParser u3d = new u3dParser();
        InputStream is = FileUtils.openInputStream(filename.getPath(), filename );
        
                
        try {
            tempPath = args[1];
            
            // A missing second argument fails inside the try and is reported through the wrapped
            // exception; a missing first argument fails earlier, unwrapped.
            BufferedWriter w = new BufferedWriter(new FileWriter(tempPath, StandardCharsets.UTF_8));
            
            // u3dScene acts as the traverser that collects parsed fields, and the converter then
            // reads its palettes.
            u3d.parseU3D(is,u3dScene);
            u3dConverter conv = new u3dConverter();
            
            conv.ConvertU3D(u3dScene,tr);
            
            dst.traverseScene(new TextWriter(w));
            
            w.close();
        } 
        catch ( Exception ex ) 
        {
            ex.printStackTrace();
            // Any failure is printed, then rethrown as a plain Exception naming the input URL and
            // the cause.
            throw new Exception( "Unable to read U3DFile: " + filename + ": " + ex.toString() );
        }
    }
}
