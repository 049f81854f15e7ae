/*
 * Tests STARSStringerTips on a thin bar 4 long. The tip points must be the centres of the ends,
 * and the directions must point out of the bar along x. A tipLength of 0.05 or 0 is accepted; 1.5
 * is refused with -1 and an error text.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;
import org.junit.Test;

public class STARSStringerTipsTest {

    /** A thin bar from x=0 to x=4: the tips are the end centres, the directions point outwards. */
    @Test
    public void tipsOfThinBar() {
        Mesh bar = SweptMeshes.box(0, 0, 0, 4, 0.1, 0.1);
        STARSStringerTips bean = new STARSStringerTips();
        bean.setField("tipLength", Float.valueOf(0.05f));
        assertEquals(0, bean.run(new Mesh[] {bar}));

        double[][] points = (double[][]) bean.getField("points");
        double[][] directions = (double[][]) bean.getField("directions");
        for (int j = 0; j < 2; j++) {
            // The two tips can come in either order, so each is matched to an end by its side of x
            // = 2: the tip at x = 0 must point along -x and the tip at x = 4 along +x.
            int end = points[j][0] < 2 ? 0 : 4;
            assertArrayEquals(new double[] {end, 0.05, 0.05}, points[j], 1e-6);
            assertArrayEquals(new double[] {end == 0 ? -1 : 1, 0, 0}, directions[j], 1e-6);
        }
        // The tips sit at the two ends, so their x values differ by the bar's full length of 4.
        assertEquals(4, Math.abs(points[0][0] - points[1][0]), 1e-6);
    }

    @Test
    public void tipLengthAboveOneIsRefused() {
        STARSStringerTips bean = new STARSStringerTips();
        bean.setField("tipLength", Float.valueOf(1.5f));
        assertEquals(-1, bean.run(new Mesh[] {SweptMeshes.box(0, 0, 0, 4, 0.1, 0.1)}));
        assertEquals("incorrect value of tipLength", bean.getLastError());
    }

    /** tipLength 0 is allowed: the tips are then the end faces themselves. */
    @Test
    public void zeroTipLengthTakesTheEndFaces() {
        STARSStringerTips bean = new STARSStringerTips();
        bean.setField("tipLength", Float.valueOf(0f));
        assertEquals(0, bean.run(new Mesh[] {SweptMeshes.box(0, 0, 0, 4, 0.1, 0.1)}));
        double[][] points = (double[][]) bean.getField("points");
        // With a tipLength of 0 the tips still lie on the two end faces, 4 apart in x.
        assertEquals(4, Math.abs(points[0][0] - points[1][0]), 1e-6);
    }
}
