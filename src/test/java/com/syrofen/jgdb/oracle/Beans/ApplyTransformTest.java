package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;

import org.junit.Test;

public class ApplyTransformTest {

    @Test
    public void movesEveryVertexByTheTwelveMatrixValues() {
        Mesh box = BeanTestMeshes.box(new double[] {0, 0, 0}, new double[] {1, 2, 3});
        ApplyTransform bean = new ApplyTransform();
        // translation (10, 20, 30), then the images of the x, y and z axes: a quarter turn about z
        double[] matrix = {10, 20, 30, 0, 1, 0, -1, 0, 0, 0, 0, 1};
        // Each set of "matrix" passes the next of the twelve values, in the order listed.
        for (int i = 0; i < 12; i++) {
            bean.setField("matrix", Double.valueOf(matrix[i]));
        }

        assertEquals(1, bean.run(new Mesh[] {box}));
        // (x, y, z) goes to (10 - y, 20 + x, 30 + z)
        BoundBox bounds = new BoundBox();
        bounds.meshBoundBox(box);
        // For the box 0..1 x 0..2 x 0..3: x' = 10 - y spans 8..10, y' = 20 + x spans 20..21, and
        // z' = 30 + z spans 30..33.
        assertArrayEquals(new double[] {8, 20, 30}, bounds.bbMin().get(), 1e-6);
        assertArrayEquals(new double[] {10, 21, 33}, bounds.bbMax().get(), 1e-6);
    }
}
