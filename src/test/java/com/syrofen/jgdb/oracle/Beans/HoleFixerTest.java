/*
 * Tests HoleFixer on the slab with a square hole from BeanTestMeshes; run returns the number of
 * holes found. Each later step is started by setting an action field (getHoleInfo, generateProxy,
 * fixHole, checkRegenerability), and its results are read back as fields. A Protocol set as the
 * "protocol" field records a fix, and setting its "move" field to 1 undoes it. Each test builds
 * its own slab, because fixing changes the mesh in place.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Mesh;

import org.junit.Test;

public class HoleFixerTest {

    @Test
    public void findsTheSquareHoleAndReportsItsSizeAndProxy() {
        Mesh slab = BeanTestMeshes.slabWithSquareHole();
        HoleFixer fixer = new HoleFixer();
        assertEquals(1, fixer.run(new Mesh[] {slab}));

        fixer.setField("getHoleInfo", Integer.valueOf(0));
        // The hole is 2 x 2, so the diameter comes out as its diagonal, 2 times the square root of
        // 2. The depth is the slab's thickness of 1, checked with either sign, and the rim has 4
        // vertices.
        assertEquals(2 * Math.sqrt(2), ((Double) fixer.getField("diameter")).doubleValue(), 1e-5);
        assertEquals(1, Math.abs(((Double) fixer.getField("depth")).doubleValue()), 1e-5);
        assertEquals(4, ((Integer) fixer.getField("vertexes")).intValue());

        fixer.setField("generateProxy", Integer.valueOf(0));
        Mesh caps = (Mesh) fixer.getField("caps");
        Mesh cylinder = (Mesh) fixer.getField("cylinder");
        // The caps close the two square openings with 2 triangles each, and the cylinder holds
        // copies of the 8 wall triangles. Making the proxy leaves the slab at 32 triangles.
        assertEquals(4, caps.triangleCount());
        assertEquals(8, cylinder.triangleCount());
        assertEquals(32, slab.triangleCount());
    }

    @Test
    public void capsTheHoleAndProtocolUndoRestoresTheWallsOnce() {
        Mesh slab = BeanTestMeshes.slabWithSquareHole();
        HoleFixer fixer = new HoleFixer();
        Protocol protocol = new Protocol();
        fixer.setField("protocol", protocol);
        fixer.run(new Mesh[] {slab});

        fixer.setField("fixHole", Integer.valueOf(0));
        // The fix swaps the 8 wall triangles for 4 cap triangles, 32 - 8 + 4 = 28, keeps the mesh
        // closed and leaves one entry in the protocol.
        assertEquals(32 - 8 + 4, slab.triangleCount());
        assertTrue(BeanTestMeshes.closed(slab));
        assertEquals(1, ((Integer) protocol.getField("size")).intValue());

        protocol.setField("move", Integer.valueOf(1));
        assertEquals(32, slab.triangleCount());
        assertTrue(BeanTestMeshes.closed(slab));
        // After the undo, a fresh HoleFixer finds the hole again, so the walls came back as a hole
        // exactly once.
        assertEquals(1, new HoleFixer().run(new Mesh[] {slab}));
    }

    @Test
    public void fixingAgainRebuildsTheHoleAsARoundTube() {
        Mesh slab = BeanTestMeshes.slabWithSquareHole();
        HoleFixer fixer = new HoleFixer();
        fixer.run(new Mesh[] {slab});
        fixer.setField("fixHole", Integer.valueOf(0));
        fixer.setField("checkRegenerability", Integer.valueOf(0));
        // The hole is fixed once first, so checkRegenerability is asked about a hole that is
        // already capped.
        assertEquals(Boolean.TRUE, fixer.getField("isRegenerable"));

        fixer.setField("fixHole", Integer.valueOf(0));
        // 28 triangles after capping, less the 4 cap triangles, plus a 6-segment tube (12) and the
        // two rings joining each 4-vertex rim to its 6-point circle (4 + 6 triangles each).
        assertEquals(28 - 4 + 12 + 2 * 10, slab.triangleCount());
        assertTrue(BeanTestMeshes.closed(slab));
        // A fresh fixer still finds exactly one hole in the rebuilt tube.
        assertEquals(1, new HoleFixer().run(new Mesh[] {slab}));
    }
}
