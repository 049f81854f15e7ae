package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Mesh;

import org.junit.Test;

public class MergeEqualPointsTest {

    @Test
    public void weldsSixSeparateQuadsIntoAClosedCube() {
        Mesh cube = BeanTestMeshes.cubeOfSeparateQuads();
        assertFalse(BeanTestMeshes.closed(cube));

        // each of the 8 corners is shared by 3 quads, so 2 of its 3 copies are replaced
        assertEquals(16, new MergeEqualPoints().run(new Mesh[] {cube}));
        assertEquals(8, cube.vertexCount());
        assertEquals(12, cube.triangleCount());
        assertTrue(BeanTestMeshes.closed(cube));
    }
}
