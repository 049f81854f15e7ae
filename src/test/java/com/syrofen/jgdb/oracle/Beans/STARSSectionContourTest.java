package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;
import java.util.TreeMap;
import org.junit.Test;

public class STARSSectionContourTest {

    /**
     * A fuselage ring of outer radius 2 along Z is added; a thin bar standing inside it at x=1.6
     * then lies 0.4 inside the contour.
     */
    @Test
    public void barInsideRingIsMeasured() {
        STARSSectionContour bean = new STARSSectionContour();
        bean.setField("cylinderPoints", Integer.valueOf(20));
        for (int level = 0; level <= 4; level++) {
            Mesh ring = SweptMeshes.arc(1.95, 0.1, level * 0.5 - 0.01, level * 0.5 + 0.01, 0, 2 * Math.PI, 20);
            assertEquals(0, bean.run(new Mesh[] {ring}));
        }
        TreeMap slices = (TreeMap) bean.getField("slices");
        assertEquals(2.0, ((float[]) slices.get(Integer.valueOf(2)))[0], 1e-5);

        bean.setField("adding", Boolean.FALSE);
        Mesh bar = SweptMeshes.box(1.595, -0.005, 0.4, 1.605, 0.005, 1.6);
        assertEquals(0, bean.run(new Mesh[] {bar}));
        assertEquals(0.4, ((Double) bean.getField("minDistance")).doubleValue(), 0.006);
        assertEquals(0.4, ((Double) bean.getField("maxDistance")).doubleValue(), 0.006);

        Mesh above = SweptMeshes.box(1.595, -0.005, 10, 1.605, 0.005, 11);
        assertEquals(-1, bean.run(new Mesh[] {above}));
        assertEquals("No contour data corresponding this geometry found", bean.getLastError());
    }

    /** A box from z=0 to z=2 has vertices only in slices 0 and 4; slice 2 holds no contour. */
    @Test
    public void sliceWithoutVerticesHoldsNoContour() {
        STARSSectionContour bean = new STARSSectionContour();
        assertEquals(0, bean.run(new Mesh[] {SweptMeshes.box(-2, -2, 0, 2, 2, 2)}));

        bean.setField("adding", Boolean.FALSE);
        assertEquals(-1, bean.run(new Mesh[] {SweptMeshes.box(1, -0.05, 0.9, 1.4, 0.05, 1.1)}));
        assertEquals("No contour data corresponding this geometry found", bean.getLastError());
    }
}
