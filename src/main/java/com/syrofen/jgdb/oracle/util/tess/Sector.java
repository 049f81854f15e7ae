/*
 * Pairs a contour vertex index with an edge index, -1 until set.
 */
package com.syrofen.jgdb.oracle.util.tess;

public class Sector {
    public final int m_vertex;

    public Sector(int vertex) {
        m_vertex = vertex;
    }

    public int m_edge = -1;
}
