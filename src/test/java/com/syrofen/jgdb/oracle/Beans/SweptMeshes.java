package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.imo.core.GeometryMeshHelper;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.api.gdb.Mesh;

/**
 * Small closed test meshes (bar, box, ring, arc) made by sweeping a rectangle along a path; they
 * enter the database through GeometryMeshHelper.addGeometry, as the program loads shapes.
 * Triangles are wound counter-clockwise seen from outside.
 */
public final class SweptMeshes {
    private SweptMeshes() {
    }

    /** Box from (x0,y0,z0) to (x1,y1,z1); a thin one is a bar along its longest side. */
    public static Mesh box(double x0, double y0, double z0, double x1, double y1, double z1) {
        double[][][] sections = new double[2][][];
        for (int s = 0; s < 2; s++) {
            double x = s == 0 ? x0 : x1;
            sections[s] = new double[][] {{x, y0, z0}, {x, y1, z0}, {x, y1, z1}, {x, y0, z1}};
        }
        return sweep(sections, false);
    }

    /**
     * Ring segment around the Z axis: centre radius r, radial width w, z from z0 to z1, from
     * angle a0 to a1 in n steps; a full turn gives a closed ring.
     */
    public static Mesh arc(double r, double w, double z0, double z1, double a0, double a1, int n) {
        boolean closed = Math.abs(a1 - a0 - 2 * Math.PI) < 1e-9;
        int count = closed ? n : n + 1;
        double[][][] sections = new double[count][][];
        for (int s = 0; s < count; s++) {
            double a = a0 + (a1 - a0) * s / n;
            double c = Math.cos(a), si = Math.sin(a);
            double ri = r - w / 2, ro = r + w / 2;
            sections[s] = new double[][] {{ri * c, ri * si, z0}, {ro * c, ro * si, z0},
                {ro * c, ro * si, z1}, {ri * c, ri * si, z1}};
        }
        return sweep(sections, closed);
    }

    /** Sweeps the 4-point sections in order; closed joins the last to the first, else capped. */
    public static Mesh sweep(double[][][] sections, boolean closed) {
        int ns = sections.length;
        float[] coords = new float[ns * 12];
        for (int s = 0; s < ns; s++)
            for (int k = 0; k < 4; k++)
                for (int c = 0; c < 3; c++)
                    coords[s * 12 + k * 3 + c] = (float) sections[s][k][c];
        int spans = closed ? ns : ns - 1;
        int[] idx = new int[spans * 24 + (closed ? 0 : 12)];
        int m = 0;
        for (int s = 0; s < spans; s++) {
            int t = (s + 1) % ns;
            double[] mid = centre(sections[s], sections[t]);
            for (int k = 0; k < 4; k++) {
                int a = s * 4 + k, b = s * 4 + (k + 1) % 4, c = t * 4 + (k + 1) % 4, d = t * 4 + k;
                m = add(idx, m, coords, mid, a, b, c);
                m = add(idx, m, coords, mid, a, c, d);
            }
        }
        if (!closed) {
            int[] ends = {0, ns - 1};
            int[] inner = {Math.min(1, ns - 1), Math.max(ns - 2, 0)};
            for (int e = 0; e < 2; e++) {
                int base = ends[e] * 4;
                double[] mid = centre(sections[inner[e]], sections[inner[e]]);
                m = add(idx, m, coords, mid, base, base + 1, base + 2);
                m = add(idx, m, coords, mid, base, base + 2, base + 3);
            }
        }
        Geometry g = new Geometry();
        g.setCoordArray(coords, ns * 4);
        g.setIndexArray(idx, m);
        g.setCCW(true);
        g.setOneSided(true);
        return new GeometryMeshHelper().addGeometry(g);
    }

    private static double[] centre(double[][] a, double[][] b) {
        double[] c = new double[3];
        for (int k = 0; k < 4; k++)
            for (int i = 0; i < 3; i++)
                c[i] += (a[k][i] + b[k][i]) / 8;
        return c;
    }

    /** Appends triangle a,b,c turned so that its normal points away from mid. */
    private static int add(int[] idx, int m, float[] p, double[] mid, int a, int b, int c) {
        double[] u = new double[3], v = new double[3], o = new double[3];
        for (int i = 0; i < 3; i++) {
            u[i] = p[b * 3 + i] - p[a * 3 + i];
            v[i] = p[c * 3 + i] - p[a * 3 + i];
            o[i] = (p[a * 3 + i] + p[b * 3 + i] + p[c * 3 + i]) / 3 - mid[i];
        }
        double dot = (u[1] * v[2] - u[2] * v[1]) * o[0] + (u[2] * v[0] - u[0] * v[2]) * o[1]
            + (u[0] * v[1] - u[1] * v[0]) * o[2];
        idx[m] = a;
        idx[m + 1] = dot >= 0 ? b : c;
        idx[m + 2] = dot >= 0 ? c : b;
        return m + 3;
    }
}
