/*
 * Runs geometry tool beans on shapes read from test resources, converting Geometry to Mesh with
 * GeometryMeshHelper and back, and checks the triangle counts, point counts and bounding extents
 * of the results. The merge, healer and preprocess tests drive their beans directly, and
 * Preprocessor goes through the Shapes callback. The recogniser tests go through recognise, which
 * also leaves the converted geometry in the recognised field that radii reads, so it must run
 * first.
 */
package com.syrofen.imo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.Beans.BederovHealer;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.Beans.Preprocessor;
import com.syrofen.jgdb.oracle.Beans.Splitter;
import com.syrofen.stdio.utils.TextReader;
import com.syrofen.stdio.vrml.Scene;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Each geometry tool's bean run the way the tool runs it: on the mesh GeometryMeshHelper makes of
 * a Shape's Geometry, with the tool's fields, the result turned back into a Geometry.
 */
public class GeometryToolBeansTest {

    /**
     * JUnit 4 builds a new instance for each test method, so this helper and the recognised field
     * start fresh in every test.
     */
    private final GeometryMeshHelper helper = new GeometryMeshHelper();

    /** The geometry the window makes of the Shape named def in src/test/resources/tools/file. */
    static Geometry shape(String file, String def) throws Exception {
        TextReader reader = new TextReader();
        Scene scene = new Scene();
        // The path starts at the class path root; the stream is closed only once both load and
        // readScene are done.
        try (InputStream in = GeometryToolBeansTest.class.getResourceAsStream("/tools/" + file)) {
            assertTrue(reader.load(in));
            scene.readScene(reader);
        }
        return new Geometry(scene.getNodeByName(def));
    }

    static double[] extent(Mesh m) {
        BoundBox b = new BoundBox();
        b.meshBoundBox(m);
        // Max minus min per axis, in x, y, z order.
        return new double[] {b.m_bbMax.x - b.m_bbMin.x, b.m_bbMax.y - b.m_bbMin.y, b.m_bbMax.z - b.m_bbMin.z};
    }

    /** The radii about the Z axis of a geometry's points. */
    static double[] radii(Geometry g) {
        float[] c = g.getCoordArray();
        double[] r = new double[g.getPointsCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = Math.hypot(c[i * 3], c[i * 3 + 1]);
        return r;
    }

    @Test
    public void mergerMakesOneShapeOfTwo() throws Exception {
        Geometry a = shape("boxes.wrl", "A"), b = shape("boxes.wrl", "B");
        Splitter splitter = new Splitter();
        splitter.setField("mode", Splitter.MERGE);
        Mesh[] meshes = {helper.addGeometry(a), helper.addGeometry(b)};
        assertEquals(1, splitter.run(meshes));
        Mesh result = ((Mesh[]) splitter.getField("result"))[0];
        Geometry merged = helper.cteateGeometry(result, a.getMaterialObject());
        // Triangles add up exactly, and 16 points means no points of A and B were joined, unlike
        // the preprocess test, where four joined pairs leave 16 - 4 = 12.
        assertEquals(a.getTraingleCount() + b.getTraingleCount(), merged.getTraingleCount());
        assertEquals(16, merged.getPointsCount());
        // A and B together span 2 units along x.
        assertEquals(2.0, extent(result)[0], 1e-6);
    }

    @Test
    public void healerClosesTheTJunctionAndReportsIt() throws Exception {
        Geometry box = shape("tjunction.wrl", "TBOX");
        Mesh mesh = helper.addGeometry(box);
        BederovHealer healer = new BederovHealer();
        long result = healer.run(new Mesh[] {mesh});
        assertEquals(BederovHealer.RESULT_FIXED, result);
        // The healer must count broken edges before healing and leave none after.
        assertTrue(((Integer) healer.getField("originalBrokenEdges")).intValue() > 0);
        assertEquals(0, ((Integer) healer.getField("resultBrokenEdges")).intValue());
        // updateGeometry writes the healed mesh back into box, so its triangle count must match
        // the mesh.
        helper.updateGeometry(box, mesh);
        assertEquals(mesh.triangleCount(), box.getTraingleCount());
    }

    /** Tool_Preprocess's callbacks over shapes A, B and C, without the scene. */
    static class Shapes implements Preprocessor.PreprocessorCallback {
        final Geometry[] geometries;
        final Geometry[] results;
        final List<Integer> deleted = new ArrayList<Integer>();

        Shapes(Geometry... geometries) {
            this.geometries = geometries;
            results = new Geometry[geometries.length];
        }

        public Mesh getMesh(int i) {
            // Index i is a position in the constructor's array, and each call converts that
            // geometry again with a new helper.
            return new GeometryMeshHelper().addGeometry(geometries[i]);
        }

        public int getAttributes(int i) {
            return 0;
        }

        public BoundBox getBBox(int i) {
            BoundBox b = new BoundBox();
            b.meshBoundBox(getMesh(i));
            return b;
        }

        public void setMesh(int i, Mesh mesh) {
            // results[i] stays null for any index the bean never passes to setMesh.
            results[i] = geometries[i].copyGeometry();
            new GeometryMeshHelper().updateGeometry(results[i], mesh);
        }

        public void deleteMesh(int i) {
            // This only records the index; nothing is removed from geometries or results.
            deleted.add(Integer.valueOf(i));
        }
    }

    @Test
    public void preprocessMergesShapesWithinTheRadius() throws Exception {
        Shapes shapes = new Shapes(shape("boxes.wrl", "A"), shape("boxes.wrl", "B"), shape("boxes.wrl", "C"));
        Preprocessor prepr = new Preprocessor();
        prepr.radius = 0.01;
        // The bean gets the shape count 3 and must report success, with shape 1 (B) as the only
        // deletion.
        assertTrue(prepr.preprocess(3, shapes));
        assertEquals(List.of(1), shapes.deleted);
        // A and B became one shape whose four close point pairs are joined; C stays as it was
        assertEquals(24, shapes.results[0].getTraingleCount());
        // 24 = 12 + 12 triangles of A and B; 12 points are the 16 of A and B less the four joined
        // pairs.
        assertEquals(12, shapes.results[0].getPointsCount());
        assertEquals(12, shapes.results[2].getTraingleCount());
        assertEquals(8, shapes.results[2].getPointsCount());
    }

    /**
     * Runs the tool's recogniser, set up by the tool's setOptions(false) as its start does, on the
     * shape, as PreviewTool's Run does.
     */
    private Mesh recognise(PreviewTool tool, String def) throws Exception {
        Geometry g = shape("stringer_shapes.wrl", def);
        // setOptions(false) fills the bean's fields, so it must come before run.
        tool.setOptions(false);
        assertEquals(0, tool.m_bean.run(new Mesh[] {helper.addGeometry(g)}));
        Mesh result = (Mesh) tool.m_bean.getField("result");
        assertNotNull(result);
        // The result is kept in recognised for radii and takes the input's initial material.
        recognised = helper.cteateGeometry(result, g.getInitialMaterial());
        assertEquals(result.triangleCount(), recognised.getTraingleCount());
        return result;
    }

    private Geometry recognised;

    private static void assertExtent(double[] expected, Mesh m) {
        double[] e = extent(m);
        for (int i = 0; i < 3; i++)
            assertEquals("extent " + i, expected[i], e[i], 1e-5);
    }

    @Test
    public void stringerMakesATubeOfTheBar() throws Exception {
        Mesh r = recognise(new Tool_Stringer(), "BAR");
        assertExtent(new double[] {4, 0.1, 0.05}, r);
        // This asks for more than the 12 triangles that the plain box C has in the preprocess
        // test.
        assertTrue(r.triangleCount() > 12);
    }

    @Test
    public void planarMakesASlabOfTheThinPlate() throws Exception {
        Mesh r = recognise(new Tool_PlanarStringer(), "THINPLATE");
        assertExtent(new double[] {2, 1, 0.02}, r);
        // Exactly 12 triangles, as few as box C, for a plate of 2 by 1 by 0.02.
        assertEquals(12, r.triangleCount());
    }

    @Test
    public void framePartFollowsTheQuarterArc() throws Exception {
        Mesh r = recognise(new Tool_FramePartStringer(), "ARC");
        assertExtent(new double[] {2.05, 2.05, 0.05}, r);
        // Every point must lie within 0.06 of radius 2 about the Z axis.
        for (double radius : radii(recognised))
            assertTrue("radius " + radius, radius > 1.94 && radius < 2.06);
    }

    @Test
    public void frameMakesARingOfTheRing() throws Exception {
        Mesh r = recognise(new Tool_FrameStringer(), "RING");
        assertExtent(new double[] {6.1, 6.1, 0.05}, r);
        // The 6.1 extent in x and y fits a ring of radius about 3, and every point must lie
        // between 2.93 and 3.06.
        for (double radius : radii(recognised))
            assertTrue("radius " + radius, radius > 2.93 && radius < 3.06);
    }
}
