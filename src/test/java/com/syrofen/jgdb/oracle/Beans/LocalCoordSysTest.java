/*
 * LocalCoordSys moves a mesh onto its own axes. Its return value tells whether the mesh was moved
 * (PROCESSED) or left alone (INSIDE). The matrix that moves the mesh back is read with twelve
 * getField("matrix") calls, one value per call, and the ApplyTransform bean takes it with twelve
 * setField calls. The loops rely on each call reading or setting the next value in turn.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;

import org.junit.Test;

public class LocalCoordSysTest {

    /**
     * Returns the box's sizes along x, y and z, then min + max on each axis, which is twice the
     * centre, so a box centred on the origin gives zeros in the last three places.
     */
    private static double[] extent(Mesh mesh) {
        BoundBox bounds = new BoundBox();
        bounds.meshBoundBox(mesh);
        double[] min = bounds.bbMin().get(), max = bounds.bbMax().get();
        return new double[] {max[0] - min[0], max[1] - min[1], max[2] - min[2],
            max[0] + min[0], max[1] + min[1], max[2] + min[2]};
    }

    @Test
    public void movesATurnedBoxOntoItsOwnAxesAndTheMatrixMovesItBack() {
        Mesh box = BeanTestMeshes.turnedBox();
        double c = BeanTestMeshes.COS30, s = BeanTestMeshes.SIN30;

        LocalCoordSys bean = new LocalCoordSys();
        assertEquals(LocalCoordSys.PROCESSED, bean.run(new Mesh[] {box}));
        // centered on the origin, longest side along x, shortest along z
        assertArrayEquals(new double[] {4, 2, 1, 0, 0, 0}, extent(box), 1e-5);

        ApplyTransform back = new ApplyTransform();
        // Each value read from the local system bean is passed straight on, in order, to the bean
        // that moves the box back.
        for (int i = 0; i < 12; i++) {
            back.setField("matrix", bean.getField("matrix"));
        }
        back.run(new Mesh[] {box});
        BoundBox bounds = new BoundBox();
        bounds.meshBoundBox(box);
        // The box has half-sizes 2, 1 and 0.5 and is turned 30 degrees, so its half-span in x is
        // 2c + s and in y is 2s + c, and z spans 0.5 around 7. The minimum corner is therefore (5
        // - 2c - s, 6 - 2s - c, 6.5).
        assertArrayEquals(new double[] {5 - 2 * c - s, 6 - 2 * s - c, 6.5}, bounds.bbMin().get(), 1e-5);
    }

    @Test
    public void leavesAMeshAroundTheOriginAloneWhenKeepInsideIsSet() {
        Mesh box = BeanTestMeshes.box(new double[] {-1, -3, -2}, new double[] {5, 1, 2});
        LocalCoordSys bean = new LocalCoordSys();
        // The box from (-1, -3, -2) to (5, 1, 2) contains the origin, so it stays where it is. Its
        // sizes are 6, 4 and 4, its min + max sums are 4, -2 and 0, and the reported matrix is the
        // identity.
        assertEquals(LocalCoordSys.INSIDE, bean.run(new Mesh[] {box}));
        assertArrayEquals(new double[] {6, 4, 4, 4, -2, 0}, extent(box), 1e-9);
        double[] matrix = new double[12];
        for (int i = 0; i < 12; i++) {
            matrix[i] = ((Double) bean.getField("matrix")).doubleValue();
        }
        assertArrayEquals(new double[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1}, matrix, 0);
    }
}
