/*
 * Reads VRML 2.0 text into a Scene through TextReader and Scene.readScene, and writes it back with
 * traverseScene over a TextWriter. It checks that the text survives the trip, that load refuses a
 * V1.0 header and that a Writer failure surfaces as a RuntimeException. The last test drives
 * TraverseSceneBuilder directly with the events a parser would send, as balanced
 * startNode/finishNode and startField/finishField pairs.
 */
package com.syrofen.stdio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.utils.TextWriter;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.TraverseSceneBuilder;
import com.syrofen.stdio.vrml.fields.MFNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Test;

public class VrmlRoundTripTest {

    /**
     * Mixes a DEF'd Shape reused through USE, a nested material and an index list with -1
     * separators, so the writer must keep names, sharing and indices.
     */
    static final String SOURCE = "#VRML V2.0 utf8\n"
            + "DEF T1 Transform {\n"
            + "  translation 1 2 3\n"
            + "  rotation 0 1 0 1.5708\n"
            + "  children [\n"
            + "    DEF S1 Shape {\n"
            + "      appearance Appearance { material Material { diffuseColor 1 0 0 } }\n"
            + "      geometry IndexedFaceSet {\n"
            + "        coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0 ] }\n"
            + "        coordIndex [ 0 1 2 -1 0 2 3 -1 ]\n"
            + "      }\n"
            + "    }\n"
            + "  ]\n"
            + "}\n"
            + "Transform { translation -1 0 0 children [ USE S1 ] }\n";

    /**
     * load must succeed before readScene; for an unsupported header it returns false rather than
     * throwing.
     */
    static Scene read(String text) throws Exception {
        TextReader reader = new TextReader();
        assertTrue(reader.load(new ByteArrayInputStream(text.getBytes("UTF-8"))));
        Scene scene = new Scene();
        scene.readScene(reader);
        return scene;
    }

    static String write(Scene scene) {
        StringWriter out = new StringWriter();
        scene.traverseScene(new TextWriter(out));
        return out.toString();
    }

    @Test
    public void sceneWrittenBackReadsToTheSameScene() throws Exception {
        String first = write(read(SOURCE));
        assertTrue(first, first.startsWith("#VRML V2.0 utf8"));
        assertTrue(first, first.contains("DEF S1"));
        assertTrue(first, first.contains("USE S1"));
        assertTrue(first, first.contains("diffuseColor 1 0 0"));
        // Whitespace is collapsed so the check does not depend on how the writer spaces or breaks
        // the index list.
        assertTrue(first, first.replaceAll("\\s+", " ").contains("0 1 2 -1 0 2 3 -1"));
        // Compared with a second write rather than with SOURCE: the output layout differs from the
        // hand-written input, but writing what was read back must give the same text.
        assertEquals(first, write(read(first)));
    }

    @Test
    public void streamWithoutTheVrml2HeaderIsRefused() throws Exception {
        TextReader reader = new TextReader();
        assertTrue(!reader.load(new ByteArrayInputStream("#VRML V1.0 ascii\n".getBytes("UTF-8"))));
    }

    @Test(expected = RuntimeException.class)
    public void failedWriteIsReported() throws Exception {
        // Every write throws IOException; traverseScene must report it as an unchecked
        // RuntimeException rather than drop it.
        read(SOURCE).traverseScene(new TextWriter(new Writer() {
            public void write(char[] c, int off, int len) throws IOException { throw new IOException("disk full"); }
            public void flush() {}
            public void close() {}
        }));
    }

    @Test
    public void builderSkipsAnUnknownNodeAndFieldInsideAGroupAndKeepsTheSiblings() {
        Scene scene = new Scene();
        TraverseSceneBuilder b = new TraverseSceneBuilder(scene);
        b.startNode("Group", "G");
        b.startField("children");
        // Switch has no class, as the U3D converter writes it
        b.startNode("Switch", "");
        b.startField("whichChoice");
        b.putInt(0);
        b.finishField();
        b.finishNode();
        b.startNode("Transform", "T1");
        b.startField("unknownField");
        b.finishField();
        b.finishNode();
        b.startNode("Transform", "T2");
        b.finishNode();
        b.finishField();
        b.finishNode();
        // One root Group with two children: the Switch is dropped, T1 is kept despite its unknown
        // field, and T2 follows it.
        assertEquals(1, scene.getRootNodes().length);
        assertEquals(2, ((MFNode) scene.getRootNodes()[0].getField("children")).getLength());
    }
}
