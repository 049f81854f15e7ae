/*
 * Saves an MOScene as VRML: the scene is traversed into an intermediate VRML Scene through a
 * TraverseSceneBuilder, and that Scene is then written through a UTF-8 TextWriter onto the file
 * stream. A failure is printed and rethrown as an MOException naming the file and the exception
 * class.
 */
package com.syrofen.imo.io;

import com.syrofen.imo.core.MOException;
import com.syrofen.imo.core.MOScene;
import com.syrofen.stdio.utils.TextWriter;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Writes an MOScene out as VRML text, gzipped when compress is set.
 */
public class VRMLFileWriter {
    public static void writeMOSceneToFile(MOScene mosc, String filename,
                                          boolean compress, boolean saveSelectedOnly)
            throws MOException {
        try {

            OutputStream os;

            os = new BufferedOutputStream(new FileOutputStream(filename));
            // GZIP wraps the buffered file stream, so compressed bytes are what gets buffered and
            // written to disk.
            if (compress) os = new GZIPOutputStream(os);

            Scene sc = new Scene();
            new MOScene();

            TraverseSceneBuilder trs = new TraverseSceneBuilder(sc);

            // With saveSelectedOnly set, the flag is passed to the traversal to restrict what
            // reaches the VRML Scene.
            mosc.traverse(trs, saveSelectedOnly);

            TextWriter wr = new TextWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            sc.traverseScene(wr);

            os.flush();
            // Closing the outermost stream also finishes the GZIP data before the file is closed.
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null
                    && ex.getMessage().length() != 0) {
                throw new MOException("Error saving to " + filename + ": " +
                        ex.getClass().getName() +
                        " " + "\"" +
                        ex.getMessage() +
                        "\"");
            } else {
                throw new MOException("Error saving to " + filename + ": " +
                        ex.getClass().getName());
            }
        }
    }
}
