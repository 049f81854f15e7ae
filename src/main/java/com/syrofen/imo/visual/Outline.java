/*
 * Builds outline line geometry for a triangle mesh seen from a given pose. A first pass computes
 * each triangle's unnormalised normal and whether it faces the eye. It also records per-edge flags
 * in a table keyed by the lower and then the higher vertex index, so both triangles sharing an
 * edge update one record. A second pass walks the triangles again and emits silhouette edges and
 * front-facing sharp or border edges. It copies their endpoint coordinates into a new
 * GeometryLine.
 */
package com.syrofen.imo.visual;

import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.TreeMap;
import java.util.Vector;

/**
 * The Outline class provides outlining of drawn objects.
 */
public class Outline
{
    /**
     * The createOutline method creates line geometry from the edges between front- and back-facing triangles
     * and from visible edges whose crease is greater than the crease angle.
     */
    static public GeometryLine createOutline(Geometry geom, float[] matrix)
    {
        float[] coord = geom.getCoordArray();
        int[] ord = geom.getIndexArray();
        int size = geom.getIndexArraySize();

        // edges[a] maps b (b >= a) to a record: [0] facing bits (1 front, 2 back), [1..3] sign
        // bits of the normal's x, y and z, [4] sharp flag, [5] first normal seen.
        TreeMap[] edges = new TreeMap[coord.length/3];
        for(int j = 0;j < coord.length/3;j++)
            edges[j] = new TreeMap();

        float[] view = Pos.invertPos(matrix); // View pos in test coord system
        // An edge counts as smooth when cosAngle exceeds c. A zero crease angle gives c = 1, which
        // no cosine exceeds, so it is replaced by 0.6, about 53 degrees.
        double c = Math.cos(geom.getCreaseAngle());
        if (c == 1.0)
            c = 0.6;
        // size counts indices, three per triangle.
        for (int i = 0; i < size; i += 3)
        {
            float x0 = coord[ord[i] * 3];
            float x1 = coord[ord[i + 1] * 3];
            float x2 = coord[ord[i + 2] * 3];
            float y0 = coord[ord[i] * 3 + 1];
            float y1 = coord[ord[i + 1] * 3 + 1];
            float y2 = coord[ord[i + 2] * 3 + 1];
            float z0 = coord[ord[i] * 3 + 2];
            float z1 = coord[ord[i + 1] * 3 + 2];
            float z2 = coord[ord[i + 2] * 3 + 2];

            // Normal to triangle
            double[] n = doubleMath.vmul3(new double[]{x1 - x0, y1 - y0, z1 - z0}, new double[]{x2 - x0, y2 - y0, z2 - z0});
            // View direction to triangle
            double[] lc = new double[]{view[0] - x0, view[1] - y0, view[2] - z0};
            // A positive dot product of the normal with the vector from vertex 0 to the eye means
            // front-facing; zero counts as back-facing.
            double lcs = doubleMath.smul3(n, lc);

            for (int j = 0; j < 3; j++)
            {
                // Swapping so idx <= idx2 makes edges (5,2) and (2,5) hit the same record.
                int j1 = (j + 1) % 3;
                int idx = ord[i + j];
                int idx2 = ord[i + j1];
                if (idx > idx2)
                {
                    int t = idx;
                    idx = idx2;
                    idx2 = t;
                }
                Object[] edge = (Object[])edges[idx].get(new Integer(idx2));
                if (edge == null)
                {
                    edge = new Object[]{new Integer(0), new Integer(0),new Integer(0),new Integer(0), new Boolean(true), null};
                }

                // OR-ing the bits across triangles gives 3 when one neighbour faces front and
                // another faces back, which marks a silhouette.
                edge[0] = new Integer(((Integer)edge[0]).intValue() | ((lcs > 0) ? 1 : 2));
                edge[1] = new Integer(((Integer)edge[1]).intValue() | ((n[0] > 0) ? 1 : 2));
                edge[2] = new Integer(((Integer)edge[2]).intValue() | ((n[1] > 0) ? 1 : 2));
                edge[3] = new Integer(((Integer)edge[3]).intValue() | ((n[2] > 0) ? 1 : 2));
                // Only the first triangle's normal is kept, and each later triangle is compared
                // against it.
                if (edge[5] == null)
                    edge[5] = n;
                else if (doubleMath.cosAngle3(n, (double[])edge[5]) > c)
                    edge[4] = new Boolean(false);
                edges[idx].put(new Integer(idx2), edge);
            }
        }
        Vector index = new Vector();
        for (int i = 0; i < size; i += 3)
        {
            for (int j = 0; j < 3; j++)
            {
                int j1 = (j + 1) % 3;
                int idx = ord[i + j];
                int idx2 = ord[i + j1];
                if (idx > idx2)
                {
                    int t = idx;
                    idx = idx2;
                    idx2 = t;
                }
                Object[] edge = (Object[])edges[idx].get(new Integer(idx2));
                // For example, bits 3 are emitted regardless of the sharp flag. Bits 1 are emitted
                // only while the flag is true, as on a border edge with one triangle. Bits 2 are
                // never emitted.
                if (((Integer)edge[0]).intValue() == 3 || ((((Integer)edge[0]).intValue() & 1) == 1) && ((Boolean)edge[4]).booleanValue())
                {
                    // A shared edge qualifies from both of its triangles, so it is added twice.
                    index.add(new Integer(ord[i + j]));
                    index.add(new Integer(ord[i + j1]));
                }
            }
        }

        // Copy result to geometry buffers
        size = index.size();
        // Each collected index becomes its own vertex, and the line index is the identity
        // 0..size-1, so entries 2k and 2k+1 form one segment.
        int[] l = new int [size];
        float[] c0 = new float[size * 3];
        for (int i = 0; i < size; i++)
        {
            l[i] = i;
            int n = ((Integer)index.get(i)).intValue() * 3;
            for (int j = 0; j < 3; j++)
                c0[i*3 + j] = coord[n + j];
        }
        return new GeometryLine(c0, l);
    }
}
