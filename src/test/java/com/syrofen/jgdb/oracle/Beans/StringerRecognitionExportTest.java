/*
 * Each test builds a StringerRecognition bean with an algorithm (STRINGER, FRAME or FRAMEPART) and
 * an export form (EXTRUSION or LINESET), with thickness set to THICKMAX. It runs the bean on one
 * mesh, expects a return of 0, and checks the spine, crossSection and orientation fields. BAR is
 * built once and handed to two tests. The frame part cases build elliptic arcs of 0.1 x 0.05
 * sections, and the last one is split into two pieces.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Mesh;
import org.junit.Test;

public class StringerRecognitionExportTest {

    private static final Mesh BAR = SweptMeshes.box(0, 0, 0, 4, 0.1, 0.05);

    /**
     * Sets algo, then export, then thickness, on a new bean each time, so no state carries over
     * between tests.
     */
    private static StringerRecognition bean(Integer algo, Integer export) {
        StringerRecognition bean = new StringerRecognition();
        bean.setField("algo", algo);
        bean.setField("export", export);
        bean.setField("thickness", StringerRecognition.THICKMAX);
        return bean;
    }

    /** The bar becomes an extrusion: spine along its axis, its 0.1 x 0.05 rectangle, a twist. */
    @Test
    public void stringerExtrusion() {
        StringerRecognition bean = bean(StringerRecognition.STRINGER, StringerRecognition.EXTRUSION);
        assertEquals(0, bean.run(new Mesh[] {BAR}));
        double[][] spine = (double[][]) bean.getField("spine");
        double[][] cross = (double[][]) bean.getField("crossSection");
        double[][] orientation = (double[][]) bean.getField("orientation");

        // The spine runs along the bar's centre line, at y 0.05 and z 0.025, starting at the x = 4
        // end and ending at x = 0.
        assertArrayEquals(new double[] {4, 0.05, 0.025}, spine[0], 1e-6);
        assertArrayEquals(new double[] {0, 0.05, 0.025}, spine[spine.length - 1], 1e-6);
        // The cross section is a closed ring of 5 points whose last point repeats the first. Each
        // corner sits at plus or minus 0.025 and 0.05, half of the 0.05 and 0.1 sides, with the
        // short side first.
        assertEquals(5, cross.length);
        assertArrayEquals(cross[0], cross[4], 0);
        for (double[] p : cross) {
            assertArrayEquals(new double[] {0.025, 0.05}, new double[] {Math.abs(p[0]), Math.abs(p[1])}, 1e-6);
        }
        // Each row is a VRML rotation about the spine: the short side (Z) turns to world Z.
        assertEquals(spine.length, orientation.length);
        for (double[] r : orientation) {
            // Each row's axis must be exactly (0, 1, 0), and its angle a quarter turn in either
            // direction.
            assertArrayEquals(new double[] {0, 1, 0}, new double[] {r[0], r[1], r[2]}, 0);
            assertEquals(Math.PI / 2, Math.abs(r[3]), 1e-6);
        }
    }

    @Test
    public void stringerLineSet() {
        StringerRecognition bean = bean(StringerRecognition.STRINGER, StringerRecognition.LINESET);
        assertEquals(0, bean.run(new Mesh[] {BAR}));
        double[][] spine = (double[][]) bean.getField("spine");
        // Both ends and the 8 inner sections of stringerQ 10, each point once.
        assertEquals(10, spine.length);
        for (int i = 0; i < spine.length; i++) {
            assertEquals(0.05, spine[i][1], 1e-6);
            assertEquals(0.025, spine[i][2], 1e-6);
            // X falls strictly from point to point, so the line set runs the same way as the
            // extrusion spine, from 4 toward 0.
            if (i > 0) assertTrue(spine[i][0] < spine[i - 1][0]);
        }
    }

    /**
     * A flat elliptic arc, 0.05 high, bends so that its cross-section is mirrored; the rows stay
     * two-dimensional.
     */
    @Test
    public void framePartExtrusionMirrorsCrossSection() {
        // Builds 17 sections at angles t = s/16 from 0 to 1 radian along x = cos t, y = 0.2 sin t.
        // Each section is a rectangle between scale factors 1.95 and 2.05 of that curve point,
        // with z from 0 to 0.05.
        double[][][] sections = new double[17][][];
        for (int s = 0; s <= 16; s++) {
            double c = Math.cos(s / 16.0), si = 0.2 * Math.sin(s / 16.0);
            sections[s] = new double[][] {{1.95 * c, 1.95 * si, 0}, {2.05 * c, 2.05 * si, 0},
                {2.05 * c, 2.05 * si, 0.05}, {1.95 * c, 1.95 * si, 0.05}};
        }
        StringerRecognition bean = bean(StringerRecognition.FRAMEPART, StringerRecognition.EXTRUSION);
        // A framePartQ of 3 yields exactly 3 spine points, which the last assertion checks.
        bean.setField("framePartQ", Integer.valueOf(3));
        assertEquals(0, bean.run(new Mesh[] {SweptMeshes.sweep(sections, false)}));
        double[][] cross = (double[][]) bean.getField("crossSection");
        assertEquals(5, cross.length);
        assertArrayEquals(cross[0], cross[4], 0);
        for (double[] p : cross) {
            assertEquals(2, p.length);
            // Each row has only two values, and the second is plus or minus 0.025, half of the
            // 0.05 height.
            assertEquals(0.025, Math.abs(p[1]), 1e-6);
        }
        assertTrue("mirrored", cross[0][0] < 0 && cross[0][1] < 0);
        assertEquals(3, ((double[][]) bean.getField("spine")).length);
    }

    /** A frame ring's line set runs along its outer rim, moved out by "offset". */
    @Test
    public void frameLineSetIsOffsetOutwards() {
        StringerRecognition bean = bean(StringerRecognition.FRAME, StringerRecognition.LINESET);
        bean.setField("offset", Double.valueOf(0.1));
        // The expected 2.15 is 0.1, the offset, beyond the ring's outer rim, and z 0.025 is the
        // ring's mid-height.
        assertEquals(0, bean.run(new Mesh[] {SweptMeshes.arc(2, 0.1, 0, 0.05, 0, 2 * Math.PI, 24)}));
        for (double[] p : (double[][]) bean.getField("spine")) {
            assertEquals(2.15, Math.hypot(p[0], p[1]), 0.02);
            assertEquals(0.025, p[2], 1e-6);
        }
    }

    /** A frame ring with a gap gets two ends; its line set runs around the ring up to the gap. */
    @Test
    public void frameWithGapLineSet() {
        StringerRecognition bean = bean(StringerRecognition.FRAME, StringerRecognition.LINESET);
        // The arc stops 0.3 radians short of a full turn, which leaves the gap.
        assertEquals(0, bean.run(new Mesh[] {SweptMeshes.arc(2, 0.1, 0, 0.05, 0, 2 * Math.PI - 0.3, 24)}));
        assertTrue(((double[][]) bean.getField("spine")).length > 2);
    }

    /** A frame part in two pieces: the inner section at the gap misses, giving four ends. */
    @Test
    public void framePartWithGapExtrusion() {
        // There are two pieces of 4 sections each, at angles 0 to 0.4 and 0.6 to 1.0, with a gap
        // of 0.2 between them. That gives 2 x 16 = 32 points and, for each piece, 3 x 4 side quads
        // plus 2 end caps, 28 quads in all.
        double[][] points = new double[32][];
        int[][] quads = new int[28][];
        for (int p = 0, q = 0; p < 2; p++) {
            for (int s = 0; s <= 3; s++) {
                double a = 0.6 * p + 0.4 * s / 3, c = Math.cos(a), si = 0.2 * Math.sin(a);
                int v = p * 16 + s * 4;
                points[v] = new double[] {1.95 * c, 1.95 * si, 0};
                points[v + 1] = new double[] {2.05 * c, 2.05 * si, 0};
                points[v + 2] = new double[] {2.05 * c, 2.05 * si, 0.05};
                points[v + 3] = new double[] {1.95 * c, 1.95 * si, 0.05};
                // The condition s < 3 means side quads join only consecutive sections, so no quad
                // is made past a piece's last section.
                for (int k = 0; s < 3 && k < 4; k++)
                    quads[q++] = new int[] {v + k, v + (k + 1) % 4, v + 4 + (k + 1) % 4, v + 4 + k};
            }
            // The two caps list their rectangles in opposite vertex orders, the start cap reversed
            // against the end cap.
            quads[q++] = new int[] {p * 16 + 3, p * 16 + 2, p * 16 + 1, p * 16};
            quads[q++] = new int[] {p * 16 + 12, p * 16 + 13, p * 16 + 14, p * 16 + 15};
        }
        StringerRecognition bean = bean(StringerRecognition.FRAMEPART, StringerRecognition.EXTRUSION);
        // The only check here is that run accepts the two-piece mesh and returns 0.
        assertEquals(0, bean.run(new Mesh[] {BeanTestMeshes.mesh(points, quads)}));
    }
}
