/*
 * Three unit boxes are used. Box b starts 0.001 past a's face at x = 1, which is within the radius
 * of 0.01, while box far lies 9 units away. PreProcessBean returns 1, lists b as the single
 * deleted mesh, and leaves far with its 12 triangles.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.syrofen.jgdb.api.gdb.Mesh;

import org.junit.Test;

public class PreProcessBeanTest {

    @Test
    public void mergesTheTouchingBoxAndListsItAsDeleted() {
        Mesh a = BeanTestMeshes.box(new double[] {0, 0, 0}, new double[] {1, 1, 1});
        Mesh b = BeanTestMeshes.box(new double[] {1.001, 0, 0}, new double[] {2, 1, 1});
        Mesh far = BeanTestMeshes.box(new double[] {10, 0, 0}, new double[] {11, 1, 1});

        PreProcessBean bean = new PreProcessBean();
        bean.setField("radius", Double.valueOf(0.01));
        assertEquals(1, bean.run(new Mesh[] {a, b, far}));

        assertEquals(1, ((Integer) bean.getField("size")).intValue());
        assertSame(b, bean.getField("deletedMeshes"));
        // b's face at x = 1.001 is welded onto a's face at x = 1
        assertEquals(12, a.vertexCount());
        assertEquals(24, a.triangleCount());
        assertEquals(12, far.triangleCount());
    }
}
