/*
 * Runs U3D files from the test resources through three routes and cross-checks them. u3dParser
 * fills a u3dScene of mesh declarations and decoded base meshes, u3dConverter or u3dConverterApp
 * turns that into VRML, and u3dProgressiveParser writes VRML on its own. Converted output is read
 * back with the VRML reader and walked by shapes(), so that counts and indices can be compared
 * with the parser's declarations. faceSets() compares the text of the two writers. The last test
 * appends a hand-built continuation block to a resource file before converting it.
 */
package com.syrofen.u3d.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.utils.TextWriter;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.fields.MFFloat;
import com.syrofen.stdio.vrml.fields.MFInt32;
import com.syrofen.stdio.vrml.fields.MFNode;
import com.syrofen.stdio.vrml.fields.SFColor;
import com.syrofen.stdio.vrml.fields.SFNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample dice.u3d (a box and 21 spheres, CLOD base meshes) through the parser, the decoder
 * and the converter.
 */
public class U3dDiceConverterTest {

    /**
     * Relative path, so the tests must run with the project root as working directory.
     */
    static final File DICE = new File("src/test/resources/u3d/dice.u3d");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closes the stream even when parsing throws; callers hand the stream over.
     */
    static u3dScene parse(InputStream in) throws Exception {
        u3dScene scene = new u3dScene();
        try {
            new u3dParser().parseU3D(in, scene);
        } finally {
            in.close();
        }
        return scene;
    }

    /**
     * The named entry of a parsed block is a Vector of Long; any other element type makes the cast
     * fail the test.
     */
    static List<Long> longs(TreeMap block, String name) {
        List<Long> result = new ArrayList<Long>();
        for (Object o : (Vector) block.get(name))
            result.add((Long) o);
        return result;
    }

    /**
     * Depth-first walk that collects Shape nodes in document order through every SFNode and MFNode
     * field; a null node ends a branch, so empty node fields are skipped.
     */
    static void shapes(Node node, List<Node> found) {
        if (node == null) return;
        if (node.getType().equals("Shape")) found.add(node);
        for (Field f : node.getFieldsValues()) {
            if (f instanceof SFNode) shapes(((SFNode) f).getValue(), found);
            if (f instanceof MFNode)
                for (int i = 0; i < ((MFNode) f).getLength(); i++) shapes(((MFNode) f).getValue(i), found);
        }
    }

    /** The "IndexedFaceSet { ... }" texts of a VRML file, whitespace collapsed. */
    static List<String> faceSets(String vrml) {
        List<String> result = new ArrayList<String>();
        // For each occurrence, scans forward counting braces until one brings the depth back to
        // zero; e.g. "IndexedFaceSet { coord Coordinate { point [ ] } }" goes to depth 1, 2, 1, 0
        // and stops after the last brace. The loop condition also keeps it going before the first
        // brace, while the depth is still zero.
        for (int i = vrml.indexOf("IndexedFaceSet {"); i >= 0; i = vrml.indexOf("IndexedFaceSet {", i + 1)) {
            int depth = 0, k = i;
            do {
                char c = vrml.charAt(k++);
                if (c == '{') depth++;
                if (c == '}') depth--;
            } while (depth > 0 || vrml.charAt(k - 1) != '}');
            // Collapsing whitespace lets texts from writers with different indentation compare
            // equal.
            result.add(vrml.substring(i, k).replaceAll("\\s+", " "));
        }
        return result;
    }

    /** The Shapes of the .wrl that u3dConverterApp writes of the .u3d, read back by the VRML reader. */
    List<Node> convertedShapes(String u3d) throws Exception {
        // newFile creates an empty file that the app overwrites with its VRML output; the load
        // assertion fails the test if that output cannot be loaded.
        File out = tmp.newFile();
        u3dConverterApp.main(new String[] {u3d, out.getPath()});
        TextReader reader = new TextReader();
        assertTrue(reader.load(new FileInputStream(out)));
        Scene scene = new Scene();
        scene.readScene(reader);
        List<Node> found = new ArrayList<Node>();
        for (Node root : scene.getRootNodes()) shapes(root, found);
        return found;
    }

    @Test
    public void converterAppWritesTheDiceShapesThatTheVrmlReaderReadsBack() throws Exception {
        List<Node> found = convertedShapes(DICE.getPath());
        assertEquals(22, found.size());

        u3dScene u3d = parse(new FileInputStream(DICE));
        for (Node shape : found) {
            Node ifs = ((SFNode) shape.getField("geometry")).getValue();
            assertEquals("IndexedFaceSet", ifs.getType());
            Node coord = ((SFNode) ifs.getField("coord")).getValue();
            // Coordinate points are flat x, y, z floats, so the point count is the array length
            // over three.
            int points = ((MFFloat) coord.getField("point")).getArray().length / 3;
            int faces = 0;
            // Each -1 closes a face, so counting them gives the face count; every other index must
            // point inside the coordinate array.
            for (int index : ((MFInt32) ifs.getField("coordIndex")).getArray()) {
                if (index == -1) faces++;
                else assertTrue(shape.getName() + ": " + index, index >= 0 && index < points);
            }
            // the model and its mesh resource share their name in this file
            TreeMap declaration = (TreeMap) u3d.meshDeclarations.get(shape.getName());
            // Both counts must match what the u3d file declares for that mesh, so the conversion
            // neither drops nor adds faces or positions.
            assertEquals(shape.getName(), longs(declaration, "MD_face_count").get(0).longValue(), faces);
            assertEquals(longs(declaration, "MD_pos_count").get(0).longValue(), points);
        }
    }

    @Test
    public void parserDecodesTheBoxFacesAndOutwardSphereFaces() throws Exception {
        u3dScene u3d = parse(new FileInputStream(DICE));
        TreeMap box = (TreeMap) u3d.baseMeshes.get("object44");
        // 36 position indices make 12 triangles; the normal indices run in sixes, so each of the 6
        // normals serves the two triangles of one box side.
        assertEquals(Arrays.asList(4L, 3L, 0L, 4L, 7L, 3L, 7L, 2L, 3L, 7L, 6L, 2L, 6L, 1L, 2L, 6L, 5L, 1L,
                5L, 0L, 1L, 5L, 4L, 0L, 0L, 2L, 1L, 0L, 3L, 2L, 5L, 7L, 4L, 5L, 6L, 7L), longs(box, "positionIndex"));
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 0L, 0L, 1L, 1L, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 2L, 2L,
                3L, 3L, 3L, 3L, 3L, 3L, 4L, 4L, 4L, 4L, 4L, 4L, 5L, 5L, 5L, 5L, 5L, 5L), longs(box, "normalIndex"));

        // every face of every mesh turns towards the normals its corners read
        assertEquals(22, u3d.baseMeshes.size());
        for (Object name : u3d.baseMeshes.keySet()) {
            TreeMap mesh = (TreeMap) u3d.baseMeshes.get(name);
            Vector positions = (Vector) mesh.get("position");
            Vector normals = (Vector) mesh.get("normal");
            List<Long> pi = longs(mesh, "positionIndex");
            List<Long> ni = longs(mesh, "normalIndex");
            // The cross product (b - a) x (c - a) follows each triangle's winding; e.g. a =
            // (0,0,0), b = (1,0,0), c = (0,1,0) gives (0,0,1), and a corner normal (0,0,1) gives a
            // dot product of 1 > 0, while the reversed winding would give -1.
            for (int f = 0; f < pi.size(); f += 3) {
                float[] a = (float[]) positions.get(pi.get(f).intValue());
                float[] b = (float[]) positions.get(pi.get(f + 1).intValue());
                float[] c = (float[]) positions.get(pi.get(f + 2).intValue());
                double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
                double[] v = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
                double[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
                for (int k = 0; k < 3; k++) {
                    float[] m = (float[]) normals.get(ni.get(f + k).intValue());
                    assertTrue(name + " face " + f / 3, n[0] * m[0] + n[1] * m[1] + n[2] * m[2] > 0);
                }
            }
        }
    }

    @Test
    public void progressiveParserGivesTheSameShapes() throws Exception {
        u3dScene u3d = parse(new FileInputStream(DICE));
        StringWriter converted = new StringWriter();
        Scene scene = new Scene();
        // Reference route: the parsed scene is converted into a Scene through the builder and then
        // written as text.
        new u3dConverter().ConvertU3D(u3d, new com.syrofen.stdio.vrml.TraverseSceneBuilder(scene));
        scene.traverseScene(new TextWriter(converted));

        u3dProgressiveParser progressive = new u3dProgressiveParser();
        InputStream in = new FileInputStream(DICE);
        progressive.parseU3D(in);
        in.close();
        StringWriter written = new StringWriter();
        // The progressive parser writes VRML straight from its own parse, with no Scene in
        // between.
        progressive.writeToVRML(new TextWriter(written));

        List<String> expected = faceSets(converted.toString());
        assertEquals(22, expected.size());
        // Face sets are compared in order with whitespace collapsed; checking for 22 first keeps
        // two empty lists from passing.
        assertEquals(expected, faceSets(written.toString()));
    }
    @Test
    public void meshesWithoutTextureCoordinatesConvertWithTheirPointsFacesAndColours() throws Exception {
        List<Node> found = convertedShapes("src/test/resources/u3d/three-meshes-no-texcoords.u3d");
        List<String> got = new ArrayList<String>();
        for (Node shape : found) {
            Node ifs = ((SFNode) shape.getField("geometry")).getValue();
            Node material = ((SFNode) ((SFNode) shape.getField("appearance")).getValue().getField("material")).getValue();
            int faces = 0;
            for (int index : ((MFInt32) ifs.getField("coordIndex")).getArray()) if (index == -1) faces++;
            // Each shape becomes "name points faces diffuseColor", e.g. "Tetra 4 4 [1.0, 0.0,
            // 0.0]", so a single list assertion checks names, sizes, colours and order.
            got.add(shape.getName() + " " + ((MFFloat) ((SFNode) ifs.getField("coord")).getValue().getField("point"))
                    .getArray().length / 3 + " " + faces + " " + Arrays.toString(((SFColor) material.getField("diffuseColor")).getValue()));
        }
        assertEquals(Arrays.asList("Tetra 4 4 [1.0, 0.0, 0.0]", "Torus 128 256 [0.8, 0.6, 0.1]",
                "Prism 6 8 [0.1, 0.2, 0.9]"), got);
    }

    @Test
    public void aBaseMeshWithAProgressiveContinuationConverts() throws Exception {
        byte[] file = Files.readAllBytes(new File("src/test/resources/u3d/three-meshes-no-texcoords.u3d").toPath());
        // TetraMesh declares 5 positions (MD_pos_count at 795): 4 in its base mesh, then a
        // progressive continuation 4..5 whose all-zero bits split position 0 with no new face
        ByteBuffer b = ByteBuffer.allocate(file.length + 100).order(ByteOrder.LITTLE_ENDIAN);
        // This absolute putInt writes little-endian at offset 795 without moving the position, so
        // the relative puts that follow still append right after the file's bytes.
        b.put(file).putInt(795, 5);
        // 9 is the byte length of "TetraMesh", which follows it; the appended bytes come to
        // exactly 100 and fill the spare room allocated above.
        b.putInt(0xFFFFFF3C).putInt(87).putInt(0).putShort((short) 9).put("TetraMesh".getBytes("US-ASCII"));
        b.putInt(0).putInt(4).putInt(5).put(new byte[65]);
        File in = tmp.newFile("progressive.u3d");
        // Copying up to the position keeps only the bytes actually written.
        Files.write(in.toPath(), Arrays.copyOf(b.array(), b.position()));

        Node ifs = ((SFNode) convertedShapes(in.getPath()).get(0).getField("geometry")).getValue();
        // 15 floats are 5 points of 3 coordinates, one more than the base mesh; 16 indices are
        // still 4 triangles of 3 indices plus a -1 each, as the continuation adds no face.
        assertEquals(15, ((MFFloat) ((SFNode) ifs.getField("coord")).getValue().getField("point")).getArray().length);
        assertEquals(16, ((MFInt32) ifs.getField("coordIndex")).getArray().length);
    }
}
