/*
 * Stores a triangle as three vertex indices and answers which vertex completes a given edge and
 * which vertex follows another in v0→v1→v2 order.
 */
package com.syrofen.jgdb.oracle.util.tess;

/**
 * Simple triangle class: three integer vertexes.
 */
public class Triangle {

    public int v0, v1, v2;
    public int m_index;

    public Triangle(int vertex0, int vertex1, int vertex2) {
        set(vertex0, vertex1, vertex2);
    }

    public final void set(int vertex0, int vertex1, int vertex2) {
        v0 = vertex0;
        v1 = vertex1;
        v2 = vertex2;
    }

    /**
     * Checks v1, v0 and v2 in that order and returns -1 if none differs from both; for (4,7,9),
     * asking with 4 and 9 gives 7.
     */
    public final int getAnotherVertex(int vertexA, int vertexB) {
        if (v1 != vertexA && v1 != vertexB) {
            return v1;
        }

        if (v0 != vertexA && v0 != vertexB) {
            return v0;
        }

        if (v2 != vertexA && v2 != vertexB) {
            return v2;
        }

        return -1;
    }

    public final int getNextVertex(int v) {
        if (v == v0) {
            return v1;
        } else if (v == v1) {
            return v2;
        } else if (v == v2) {
            return v0;
        }

        return -1;
    }
}
