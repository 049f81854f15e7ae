/*
 * Merges vertices with identical coordinates within each mesh, including vertices not joined by
 * any edge. run puts every vertex of a mesh into a Tree keyed by one number computed from its
 * position. It then empties the tree bucket by bucket, and inside each bucket replaces every later
 * vertex whose coordinates exactly match an earlier one. The tree is created once, but each mesh's
 * drain removes the entries that mesh added, so buckets never mix vertices of different meshes.
 * Progress is split across meshes in proportion to their vertex counts, and the bean exposes no
 * fields.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.storage.Tree;
import com.syrofen.jgdb.oracle.util.storage.TreeElement;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * MergeEqualPoints bean merges equal points, even if they are not connected.
 */
public class MergeEqualPoints extends DatabaseBean implements Enumeration {

    private ProgressClient progress;

    public MergeEqualPoints() {
        if (m_debugInfo) {
            System.out.println("MergeEqualPoints bean loaded");
            System.out.println(getDiscription());
        }
    }

    public String getDiscription() {
        return "MergeEqualPoints bean merges equal points, even if they are not connected.\n"
                + "Fields: none";
    }

    public Enumeration getFields() {
        // The bean serves as its own field enumeration, and since hasMoreElements always returns
        // false it lists no fields.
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
     * Returns the total number of vertex replacements over all meshes; an empty array gives 0.
     */
    public long run(Mesh obj[]) {
        Tree tree = new Tree();
        int length = obj.length;
        int i;
        int result = 0;
        // progr holds running vertex totals, so mesh i owns the progress span from progr[i] to
        // progr[i+1] over the grand total; for meshes of 100 and 300 vertices progr is {0, 100,
        // 400}, and the second mesh starts at 0.25 with width 0.75.
        int[] progr = new int[length + 1];
        progr[0] = 0;
        for (i = 0; i < length; i++) {
            progr[i + 1] = progr[i] + obj[i].vertexCount();
        }
        for (i = 0; i < length; i++) {
            Mesh m = obj[i];
            float progrS = (float) progr[i] / progr[length];
            float progrW = (float) (progr[i + 1] - progr[i]) / progr[length];
            int n = m.vertexCount();
            Enumeration en = m.vertexFirst();
            for (int j = 0; j < n; j++) {
                Vertex v = (Vertex) en.nextElement();
                double[] arr = v.getPoint().position().get();
                // group vertices by their projection onto a fixed unit direction
                double param = arr[0] * 0.8 + arr[1] * 0.48 + arr[2] * 0.36;
                // Equal positions always give the same key, so exact duplicates land in one
                // bucket; different positions may also share a key, which is why the coordinates
                // are compared again below.
                MyTreeElem tmp = (MyTreeElem) tree.get(param);
                if (tmp == null) {
                    tmp = new MyTreeElem();
                    tmp.m_param = param;
                    tree.put(tmp);
                }
                tmp.values.addElement(v);
                if (progress != null && j % 100 == 0) {
                    // The first half of a mesh's span covers bucketing and the second half covers
                    // merging.
                    progress.notify(progrS + 0.5F * j * progrW / n);
                }
            }
            // Each pass removes the first remaining bucket; the mesh added at most n buckets, so n
            // passes empty the tree before the next mesh starts.
            for (int j = 0; j < n && tree.size() != 0; j++) {
                MyTreeElem tmp = (MyTreeElem) tree.firstEntry();
                tree.deleteEntry(tmp);
                int q = tmp.values.size();
                // A bucket holding one vertex has nothing to merge with.
                if (q > 1) {
                    for (int i1 = 0; i1 < q; i1++) {
                        Vertex tmpv = (Vertex) tmp.values.elementAt(i1);
                        double[] arr = tmpv.getPoint().position().get();
                        for (int i2 = i1 + 1; i2 < q; i2++) {
                            Vertex tmpv2 = (Vertex) tmp.values.elementAt(i2);
                            // Only a later vertex that still has triangles is replaced by the
                            // earlier vertex tmpv, and each replacement adds one to result.
                            if (tmpv2.triangleCount() > 0) {
                                double[] arr2 = tmpv2.getPoint().position().get();
                                // The test is exact equality of doubles, so points that differ
                                // only by rounding are not merged.
                                if (arr[0] == arr2[0] && arr[1] == arr2[1] && arr[2] == arr2[2]) {
                                    m.replaceVertex(tmpv2, tmpv);
                                    result++;
                                }
                            }
                        }
                    }
                }
                if (progress != null && j % 100 == 0) {
                    progress.notify(progrS + (0.5F + 0.5F * j / n) * progrW);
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

    private class MyTreeElem extends TreeElement {

        /**
         * Vertices sharing this element's key, in enumeration order; that order decides which
         * vertex survives a merge.
         */
        public Vector values = new Vector();
    }
};
