/*
 * Adds to a closed unit box three copies of its first triangle: two with the vertex order rotated
 * (b c a and c a b) and one reversed (a c b). MergeEqualTriangles must report 2 removed, treating
 * rotated orders as equal and the reversed order as different, which leaves 12 + 3 - 2 = 13
 * triangles.
 */
package com.syrofen.jgdb.oracle.Beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;

import org.junit.Test;

public class MergeEqualTrianglesTest {

    @Test
    public void removesRotatedCopiesButKeepsReversedOnes() {
        Mesh box = BeanTestMeshes.box(new double[] {0, 0, 0}, new double[] {1, 1, 1});
        Triangle t = (Triangle) box.triangleFirst().nextElement();
        Vertex a = t.getVertex(0), b = t.getVertex(1), c = t.getVertex(2);
        box.newTriangle(new Vertex[] {b, c, a});
        box.newTriangle(new Vertex[] {c, a, b});
        box.newTriangle(new Vertex[] {a, c, b});

        assertEquals(2, new MergeEqualTriangles().run(new Mesh[] {box}));
        assertEquals(13, box.triangleCount());
        // the reversed copy stays; without it the box is closed again
        Triangle last = null;
        // Searches the triangles at vertex a for the exact order a, c, b. The box's own triangle
        // runs a, b, c and so cannot match. If several triangles match, the last one found is
        // kept.
        for (Enumeration en = a.triangleFirst(); en.hasMoreElements();) {
            Triangle x = (Triangle) en.nextElement();
            if (x.getVertex(0) == a && x.getVertex(1) == c && x.getVertex(2) == b) {
                last = x;
            }
        }
        box.removeTriangle(last);
        // With the reversed copy removed, only the box's own 12 triangles remain, and each edge
        // again lies between two triangles.
        assertTrue(BeanTestMeshes.closed(box));
    }
}
