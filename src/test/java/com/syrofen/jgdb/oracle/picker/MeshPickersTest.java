/*
 * Checks the triangle, vertex, edge and rectangle pickers against the unit box from SweptMeshes,
 * built once and shared by every test. Each ray test resets the picker, sets a beam width where
 * needed and calls PickShape with an origin and a direction. It then reads the picked object and
 * the distance or members recorded for it. The box spans z = 0 to 1, so a ray from z = 5 going
 * down -Z meets the top at distance 4.
 */
package com.syrofen.jgdb.oracle.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.Beans.SweptMeshes;
import org.junit.Test;

/** Picks on the unit box (0,0,0)-(1,1,1) with rays running down the Z axis. */
public class MeshPickersTest {

    private static final Mesh BOX = SweptMeshes.box(0, 0, 0, 1, 1, 1);

    private static double[] pos(Vertex v) {
        return v.getPoint().position().get();
    }

    @Test
    public void trianglePickerHitsNearestFace() {
        TrianglePicker picker = (TrianglePicker) Picker.createPicker(Picker.TRIANGLE_PICKER);
        picker.reset();
        // Origin (0.25, 0.5, 5) with direction (0, 0, -1).
        picker.PickShape(BOX, 0.25, 0.5, 5, 0, 0, -1);
        assertSame(BOX, picker.getPickedMesh());
        Triangle tri = (Triangle) picker.getPickedObject();
        // Going by the asserts, m[0] is the distance, m[1..3] the weights of the triangle's
        // corners and m[4..6] the face normal.
        double[] m = picker.getMembers();
        assertEquals(4, m[0], 1e-6);
        assertArrayEquals(new double[] {0, 0, 1}, new double[] {m[4], m[5], m[6]}, 1e-6);
        double[] hit = new double[3];
        // Weighting the corner positions by m[1..3] rebuilds the hit point, which must be the
        // ray's point on the top face.
        for (int k = 0; k < 3; k++)
            for (int c = 0; c < 3; c++)
                hit[c] += m[1 + k] * pos(tri.getVertex(k))[c];
        assertArrayEquals(new double[] {0.25, 0.5, 1}, hit, 1e-6);

        // From below, the one-sided box shows its bottom; a ray beside it or pointing away from
        // it picks nothing.
        picker.reset();
        picker.PickShape(BOX, 0.25, 0.5, -5, 0, 0, 1);
        // Going up from z = -5, the bottom face at z = 0 is 5 away.
        assertEquals(5, picker.m_pickedDistance, 1e-6);
        picker.reset();
        // x = 2 is outside the box's x range [0,1]. Without a reset, the next ray starts above the
        // box and points away from it.
        picker.PickShape(BOX, 2, 0.5, 5, 0, 0, -1);
        assertNull(picker.getPickedObject());
        picker.PickShape(BOX, 0.25, 0.5, 5, 0, 0, 1);
        assertNull(picker.getPickedObject());
    }

    @Test
    public void vertexPickerTakesNearestCornerInBeam() {
        Picker picker = Picker.createPicker(Picker.VERTEX_PICKER);
        picker.reset();
        picker.setBeam(0.05);
        // Corner (1,1,1) is 0.05 off this ray in both x and y, and 4 along it from z = 5.
        picker.PickShape(BOX, 1.05, 1.05, 5, 0, 0, -1);
        assertArrayEquals(new double[] {1, 1, 1}, pos((Vertex) picker.getPickedObject()), 0);
        assertEquals(4, ((VertexPicker) picker).m_fDistance, 1e-6);

        picker.reset();
        picker.setBeam(0.05);
        // The top face centre is 0.5 from every corner in x and in y, so nothing is picked.
        picker.PickShape(BOX, 0.5, 0.5, 5, 0, 0, -1);
        assertNull(picker.getPickedObject());
    }

    @Test
    public void vertexPickerPicksFromInsideBoundingSphere() {
        Picker picker = Picker.createPicker(Picker.VERTEX_PICKER);
        picker.reset();
        picker.setBeam(0.05);
        // The origin (1,1,0.5) lies inside the box, and the upward ray runs through corner
        // (1,1,1).
        picker.PickShape(BOX, 1, 1, 0.5, 0, 0, 1);
        assertArrayEquals(new double[] {1, 1, 1}, pos((Vertex) picker.getPickedObject()), 0);
    }

    @Test
    public void edgePickerTakesNearestEdgeInBeam() {
        EdgePicker picker = (EdgePicker) Picker.createPicker(Picker.EDGE_PICKER);
        picker.reset();
        picker.setBeam(0.01);
        // A ray at (0.3, 0) runs down the side face y = 0 and meets the top edge at y = 0, z = 1,
        // 4 below its origin.
        picker.PickShape(BOX, 0.3, 0, 5, 0, 0, -1);
        Edge edge = (Edge) picker.getPickedObject();
        double[] a = pos(edge.getVertex(0)), b = pos(edge.getVertex(1));
        assertEquals(1, a[2], 0);
        assertEquals(1, b[2], 0);
        assertEquals(0, a[1] + b[1], 0);
        assertEquals(4, picker.m_fDistance, 1e-6);
        // The partition is the hit's place along the edge from vertex 0: 0.3 when that vertex is
        // at x = 0, otherwise 0.7 measured from x = 1.
        assertEquals(a[0] == 0 ? 0.3 : 0.7, picker.m_fPartition, 1e-6);
    }

    /** The camera sits at z=5 looking down -Z: the box top spans [0,0.25] on the screen. */
    @Test
    public void rectanglePickerTouchesAndContains() {
        float[] camera = {0, 0, -5, 1, 0, 0, 0, 1, 0, 0, 0, 1};
        BoundBox bbox = new BoundBox();
        bbox.meshBoundBox(BOX);
        assertTrue(RectanglePicker.pick(BOX, bbox, camera, -1, 1, -1, 1, 1));
        // With the same target, the last argument 0 passes and 1 fails. The target from 0.1
        // touches the box's screen span [0,0.25] but does not hold it.
        assertTrue(RectanglePicker.pick(BOX, bbox, camera, 0.1f, 1, 0.1f, 1, 0));
        assertFalse(RectanglePicker.pick(BOX, bbox, camera, 0.1f, 1, 0.1f, 1, 1));
        // A target inside one face, with no corner or edge of the box in it.
        assertTrue(RectanglePicker.pick(BOX, bbox, camera, 0.1f, 0.12f, 0.05f, 0.07f, 0));
        // A target starting at 0.3 lies beyond the span [0,0.25], so it does not even touch.
        assertFalse(RectanglePicker.pick(BOX, bbox, camera, 0.3f, 1, 0.3f, 1, 0));
    }
}
