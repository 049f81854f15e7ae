package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;

/**
 * Small meshes for the bean tests, built through the library's Database and Mesh calls. Quads are
 * listed counter-clockwise seen from outside and split into two triangles.
 */
final class BeanTestMeshes {

    /** Corner i of a box has x from bit 0, y from bit 1, z from bit 2. */
    private static final int[][] BOX_QUADS = {
        {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};

    private BeanTestMeshes() {
    }

    /**
     * Quad q becomes triangles (q0, q1, q2) and (q0, q2, q3), which keeps its winding. Quads that
     * name the same point index share that vertex.
     */
    static Mesh mesh(double[][] points, int[][] quads) {
        Database db = Database.create("oracle");
        Mesh mesh = db.newMesh();
        Vertex[] v = new Vertex[points.length];
        for (int i = 0; i < points.length; i++) {
            v[i] = mesh.newVertex(db.newPoint(points[i]));
        }
        for (int[] q : quads) {
            mesh.newTriangle(new Vertex[] {v[q[0]], v[q[1]], v[q[2]]});
            mesh.newTriangle(new Vertex[] {v[q[0]], v[q[2]], v[q[3]]});
        }
        return mesh;
    }

    static double[][] boxCorners(double[] min, double[] max) {
        double[][] p = new double[8][];
        for (int i = 0; i < 8; i++) {
            // For example, i = 5 (binary 101) gives (max x, min y, max z).
            p[i] = new double[] {(i & 1) == 0 ? min[0] : max[0], (i & 2) == 0 ? min[1] : max[1],
                (i & 4) == 0 ? min[2] : max[2]};
        }
        return p;
    }

    /** A closed box of 8 vertices and 12 triangles. */
    static Mesh box(double[] min, double[] max) {
        return mesh(boxCorners(min, max), BOX_QUADS);
    }

    /**
     * cos 30° ≈ 0.866 and sin 30° = 0.5.
     */
    static final double COS30 = Math.cos(Math.PI / 6), SIN30 = Math.sin(Math.PI / 6);

    /** A 4 x 2 x 1 box centered on (5, 6, 7), turned 30 degrees about z. */
    static Mesh turnedBox() {
        Mesh box = box(new double[] {-2, -1, -0.5}, new double[] {2, 1, 0.5});
        // Translation (5, 6, 7), then the images of the x, y and z axes. The box is centred on the
        // origin, so it turns in place before it moves.
        box.applyTransform(new double[] {5, 6, 7, COS30, SIN30, 0, -SIN30, COS30, 0, 0, 0, 1});
        return box;
    }

    /** The unit cube as 6 quads that share no vertex: 24 vertices, 12 triangles. */
    static Mesh cubeOfSeparateQuads() {
        double[][] corners = boxCorners(new double[] {0, 0, 0}, new double[] {1, 1, 1});
        double[][] points = new double[24][];
        int[][] quads = new int[6][4];
        for (int f = 0; f < 6; f++) {
            for (int k = 0; k < 4; k++) {
                // Each face gets its own four point indices, so mesh makes a separate vertex for
                // every face corner.
                points[f * 4 + k] = corners[BOX_QUADS[f][k]];
                quads[f][k] = f * 4 + k;
            }
        }
        return mesh(points, quads);
    }

    /**
     * A 6 x 6 x 1 slab (z from 0 to 1) with a 2 x 2 square hole through its middle: 16 vertices,
     * 32 triangles, 8 of them on the hole's walls.
     */
    static Mesh slabWithSquareHole() {
        // Points 0-3 are the outer bottom and 4-7 the outer top, both at half-width 3; points 8-11
        // are the hole bottom and 12-15 the hole top, both at half-width 1.
        double[][] sq = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        double[][] p = new double[16][];
        for (int k = 0; k < 4; k++) {
            p[k] = new double[] {3 * sq[k][0], 3 * sq[k][1], 0};
            p[4 + k] = new double[] {3 * sq[k][0], 3 * sq[k][1], 1};
            p[8 + k] = new double[] {sq[k][0], sq[k][1], 0};
            p[12 + k] = new double[] {sq[k][0], sq[k][1], 1};
        }
        int[][] quads = new int[16][];
        for (int k = 0; k < 4; k++) {
            int k1 = (k + 1) % 4;
            // Quads 0-3 form the top ring, 4-7 the bottom ring, 8-11 the outer walls and 12-15 the
            // hole walls: 16 quads make 32 triangles.
            quads[k] = new int[] {4 + k, 4 + k1, 12 + k1, 12 + k};
            quads[4 + k] = new int[] {8 + k, 8 + k1, k1, k};
            quads[8 + k] = new int[] {k, k1, 4 + k1, 4 + k};
            quads[12 + k] = new int[] {8 + k1, 8 + k, 12 + k, 12 + k1};
        }
        return mesh(p, quads);
    }

    /** True when every edge lies between exactly two triangles that run it in opposite directions. */
    static boolean closed(Mesh mesh) {
        Enumeration en = mesh.edgeFirst();
        // Reads exactly edgeCount edges from edgeFirst. Any edge that is not a surface edge makes
        // the mesh count as open.
        for (int i = mesh.edgeCount(); i > 0; i--) {
            if (!((Edge) en.nextElement()).isSurface()) {
                return false;
            }
        }
        return true;
    }
}
