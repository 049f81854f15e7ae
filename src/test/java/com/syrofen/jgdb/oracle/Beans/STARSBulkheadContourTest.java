/*
 * Runs STARSBulkheadContour on a plate swept between two sections and checks the x range it
 * reports and one contour rectangle for each of the quality sections. The bean accepts only one
 * mesh: given two, it returns -1 and sets the error text.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;
import org.junit.Test;

public class STARSBulkheadContourTest {

    /** A plate 0.2 thick in Z whose Y width grows from 1 at x=0 to 2 at x=2. */
    @Test
    public void contourFollowsTaperedPlate() {
        Mesh plate = SweptMeshes.sweep(new double[][][] {
            {{0, 0, 0}, {0, 1, 0}, {0, 1, 0.2}, {0, 0, 0.2}},
            {{2, 0, 0}, {2, 2, 0}, {2, 2, 0.2}, {2, 0, 0.2}}}, false);
        STARSBulkheadContour bean = new STARSBulkheadContour();
        bean.setField("quality", Integer.valueOf(4));
        assertEquals(0, bean.run(new Mesh[] {plate}));

        assertArrayEquals(new double[] {0, 2}, (double[]) bean.getField("Xrange"), 1e-6);
        double[][][] contour = (double[][][]) bean.getField("contour");
        assertEquals(4, contour.length);
        for (int i = 0; i < 4; i++) {
            // This is where the test expects section i to lie: x = (i + 0.01) / 3.02 * 2. For
            // example, i = 0 gives about 0.0066 and i = 3 gives 6.02 / 3.02 * 2, about 1.993, both
            // inside the range 0 to 2. Y then reaches 1 + x / 2 along the straight taper.
            double x = (i + 0.01) / (4 - 0.98) * 2;
            // Index 0 of each contour point is read as y and index 1 as z.
            double[] y = range(contour[i], 0), z = range(contour[i], 1);
            assertArrayEquals("y at x=" + x, new double[] {0, 1 + x / 2}, y, 1e-6);
            assertArrayEquals("z at x=" + x, new double[] {0, 0.2}, z, 1e-6);
        }
    }

    @Test
    public void twoMeshesAreRefused() {
        Mesh bar = SweptMeshes.box(0, 0, 0, 1, 0.1, 0.1);
        STARSBulkheadContour bean = new STARSBulkheadContour();
        assertEquals(-1, bean.run(new Mesh[] {bar, bar}));
        assertEquals("Can process only one Mesh", bean.getLastError());
    }

    /**
     * Gives the {min, max} of coordinate c over the points. An empty rectangle would give
     * {Double.MAX_VALUE, -Double.MAX_VALUE}.
     */
    private static double[] range(double[][] rect, int c) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : rect) {
            min = Math.min(min, p[c]);
            max = Math.max(max, p[c]);
        }
        return new double[] {min, max};
    }
}
