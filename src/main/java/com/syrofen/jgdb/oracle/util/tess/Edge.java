/*
 * Records one edge by its two vertex indices and up to two adjacent triangles; add fills t0 first
 * and then t1, and surface reports whether a second triangle is attached.
 */
package com.syrofen.jgdb.oracle.util.tess;

public class Edge {
	public int v0, v1;
	public Triangle t0, t1;
	public int m_index;

	public Edge(int vertex0, int vertex1) {
		set(vertex0, vertex1);
	}

	public final void set(int vertex0, int vertex1) {
		v0 = vertex0;
		v1 = vertex1;
	}

	public final void add(Triangle t) {
		if (t0==null) {
		    t0 = t;
		}
		else {
		    t1 = t;
		}
	}

	public final void replace(Triangle t, Triangle nt) {
		if (t0==t) {
            t0 = nt;
            return;
        }
		if (t1==t) {
            t1 = nt;
        }
	}

	public final boolean surface() {
		return t1!=null;
	}
}
