/*
 * Runs FindBasisMatrix on the box from BeanTestMeshes.turnedBox, which is 4 x 2 x 1, centred on
 * (5, 6, 7) and turned 30 degrees about z. The test expects a return value of 0, the centre, and
 * basis rows that match the long, middle and short axes. Each row is compared through the absolute
 * value of its dot product with the expected unit direction, so an axis passes with either sign.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import org.junit.Test;

public class FindBasisMatrixTest {

    @Test
    public void findsTheCenterAndTheLongMiddleAndShortAxesOfATurnedBox() {
        Mesh box = BeanTestMeshes.turnedBox();
        double c = BeanTestMeshes.COS30, s = BeanTestMeshes.SIN30;

        FindBasisMatrix bean = new FindBasisMatrix();
        assertEquals(0, bean.run(new Mesh[] {box}));
        assertArrayEquals(new double[] {5, 6, 7}, (double[]) bean.getField("center"), 1e-5);
        double[][] basis = (double[][]) bean.getField("basis");
        assertEquals(1, Math.abs(doubleMath.smul3(basis[0], new double[] {c, s, 0})), 1e-5);
        assertEquals(1, Math.abs(doubleMath.smul3(basis[1], new double[] {-s, c, 0})), 1e-5);
        // The turn is about z, so the short axis must be plus or minus world z, and its z
        // component alone settles the check.
        assertEquals(1, Math.abs(basis[2][2]), 1e-5);
    }
}
