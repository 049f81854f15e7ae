/*
 * Removes duplicate triangles in each mesh, where a duplicate uses the same three vertex objects
 * in the same cyclic order. run visits every edge, collects the triangles on it and compares each
 * pair. When it finds a match it removes the later triangle and rescans the same edge, stopping
 * once a full pass finds nothing. Triangles with the same vertices in reversed order face the
 * other way and are kept. The bean exposes no fields, and progress is split across meshes by
 * vertex count.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * MergeEqualTriangles bean merges equal triangles, deleting all but one of them.
 */
public class MergeEqualTriangles extends DatabaseBean implements Enumeration {

    private ProgressClient progress;

    public MergeEqualTriangles() {
        if (m_debugInfo) {
            System.out.println("MergeEqualTriangles bean loaded");
            System.out.println(getDiscription());
        }
    }

    public String getDiscription() {
        return "MergeEqualTriangles bean merges equal triangles, deleting all but one of them.\n"
                + "If triangles have different order of vertexes but the same direction, they are merged.\n"
                + "Fields: none";
    }

    public Enumeration getFields() {
        return this;
    }

    public String getDiscription(String field) throws NoSuchElementException {
        return null;
    }

    public String getType(String field) throws NoSuchElementException {
        return null;
    }

    public Object getDefaultValue(String field) throws NoSuchElementException {
        return null;
    }

    public void setField(String field, Object obj) throws NoSuchElementException {
    }

    public Object getField(String field) throws NoSuchElementException {
        return null;
    }

    /**
     * Returns how many triangles were removed across all meshes.
     */
    public long run(Mesh obj[]) {
        int length = obj.length;
        int result = 0;
        int[] progr = new int[length + 1];
        // A reusable buffer for the vertices of the triangle currently used as the reference.
        Vertex[] arr = new Vertex[3];
        progr[0] = 0;
        for (int i = 0; i < length; i++) {
            progr[i + 1] = progr[i] + obj[i].vertexCount();
        }
        for (int i = 0; i < length; i++) {
            Mesh m = obj[i];
            float progrS = (float) progr[i] / progr[length];
            float progrW = (float) (progr[i + 1] - progr[i]) / progr[length];
            int n = m.edgeCount();
            Enumeration e = m.edgeFirst();
            for (int i1 = 0; i1 < n; i1++) {
                Edge edge = (Edge) e.nextElement();
                // repeat on the same edge until no duplicate is removed
                while (true) {
                    int i2, i3;
                    // The triangles are copied into an array so each pass works on a fixed
                    // snapshot while removeTriangle changes the edge.
                    int q = edge.triangleCount();
                    Triangle[] triangles = new Triangle[q];
                    Triangle tri;
                    Enumeration t = edge.triangleFirst();
                    for (i2 = 0; i2 < q; i2++) {
                        triangles[i2] = (Triangle) t.nextElement();
                    }
                    // The label lets a single removal end the whole pass at once, because the
                    // snapshot is no longer current.
                    first_loop:
                    for (i2 = 0; i2 < q; i2++) {
                        tri = triangles[i2];
                        for (int i4 = 0; i4 < 3; i4++) {
                            arr[i4] = tri.getVertex(i4);
                        }
                        for (i3 = (i2 + 1); i3 < q; i3++) {
                            tri = triangles[i3];
                            for (int i4 = 0; i4 < 3; i4++) {
                                // Tries the three rotations of the reference; for a reference (A,
                                // B, C), a triangle (B, C, A) matches at i4 = 1, while (A, C, B)
                                // matches no rotation and stays.
                                if (tri.getVertex(0) == arr[i4]
                                        && tri.getVertex(1) == arr[(i4 + 1) % 3]
                                        && tri.getVertex(2) == arr[(i4 + 2) % 3]) {
                                    // The earlier triangle is kept; breaking out leaves i2 below
                                    // q, so the while loop takes a fresh snapshot of the same
                                    // edge.
                                    m.removeTriangle(tri);
                                    result++;
                                    break first_loop;
                                }
                            }
                        }
                    }
                    // i2 reaches q only when the pass found no duplicate, which includes edges
                    // with zero or one triangle.
                    if (i2 == q) {
                        break;
                    }
                }
                if (progress != null && i1 % 100 == 0) {
                    // Progress moves with the edge index across this mesh's share, whose width
                    // comes from vertex counts.
                    progress.notify(progrS + i1 * progrW / n);
                }
            }
        }
        return result;
    }

    public String getLastError() {
        return null;
    }

    public void setProgressClient(ProgressClient prog) {
        progress = prog;
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        return null;
    }
};
