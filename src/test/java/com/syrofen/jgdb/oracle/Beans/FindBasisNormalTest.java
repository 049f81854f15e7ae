/*
 * Checks that FindBasisNormal takes its first axis from the normal of the largest faces, its
 * second from the largest faces perpendicular to the first, and its third as their cross product.
 * Absolute values are used, so either sign of the first two axes passes. The flat sheet covers the
 * case where no face is perpendicular to the first axis.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import org.junit.Test;

public class FindBasisNormalTest {

    @Test
    public void takesTheLargestFaceNormalThenTheLargestPerpendicularOne() {
        Mesh box = BeanTestMeshes.box(new double[] {0, 0, 0}, new double[] {4, 2, 1});

        FindBasisNormal bean = new FindBasisNormal();
        assertEquals(0, bean.run(new Mesh[] {box}));
        double[][] basis = (double[][]) bean.getField("basis");
        // the 4 x 2 faces face along z, the 4 x 1 faces along y
        assertEquals(1, Math.abs(basis[0][2]), 1e-6);
        assertEquals(1, Math.abs(basis[1][1]), 1e-6);
        // The first axis is plus or minus z and the second plus or minus y, so their cross product
        // must be plus or minus x, which the next line checks.
        assertArrayEquals(doubleMath.vmul3(basis[0], basis[1]), basis[2], 1e-6);
        assertEquals(1, Math.abs(basis[2][0]), 1e-6);
    }

    /** All normals of a flat sheet are parallel; the second axis is still chosen in its plane. */
    @Test
    public void flatSheetStillGetsAFullBasis() {
        // This is one quad split into two triangles, both with normals along z, so no face normal
        // is available for the second axis.
        Mesh sheet = BeanTestMeshes.mesh(new double[][] {{0, 0, 0}, {2, 0, 0}, {2, 1, 0}, {0, 1, 0}},
            new int[][] {{0, 1, 2, 3}});

        FindBasisNormal bean = new FindBasisNormal();
        assertEquals(0, bean.run(new Mesh[] {sheet}));
        double[][] basis = (double[][]) bean.getField("basis");
        assertEquals(1, Math.abs(basis[0][2]), 1e-6);
        // Here the second axis is held only to unit length and to being perpendicular to the
        // first; its direction within the sheet's plane is not fixed.
        assertEquals(1, doubleMath.vecmod3(basis[1]), 1e-6);
        assertArrayEquals(doubleMath.vmul3(basis[0], basis[1]), basis[2], 1e-6);
        assertEquals(0, doubleMath.smul3(basis[0], basis[1]), 1e-6);
    }
}
