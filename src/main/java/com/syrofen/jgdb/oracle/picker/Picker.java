package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;

/**
 * JGE Picker (base class)
 */
public abstract class Picker {

    public static final int
        TRIANGLE_PICKER = 0,
        VERTEX_PICKER = 1,
        EDGE_PICKER = 2;

    /**
     * Create picker object.
     *
     * @param mode picker mode
     */
    public final static Picker createPicker(int mode) {
        if (mode == TRIANGLE_PICKER) {
            return new TrianglePicker();
        } else if (mode == EDGE_PICKER) {
            return new EdgePicker();
        } else if (mode == VERTEX_PICKER) {
            return new VertexPicker();
        }
        // Unknown modes give null, which callers must check.
        return null;
    }


    /**
     * Picks everything for specified shape along ray.
     *
     * @param shape shape to be picked
     * @param ox ray origin X coord
     * @param oy ray origin Y coord
     * @param oz ray origin Z coord
     * @param dx ray direction X vector
     * @param dy ray direction Y vector
     * @param dz ray direction Z vector
     */
    public abstract void PickShape(Mesh shape,
        double ox, double oy, double oz, double dx, double dy, double dz);

    //--------- RAY classes and utilities -----
    public static class Ray {
        /**
         * Both constructors copy the input arrays, so a ray never aliases a caller's arrays.
         */
        public final double[] org;
        public final double[] dir;

        public Ray() {
            org = doubleMath.new3(0, 0, 0);
            dir = doubleMath.new3(0, 0, 0);
        }

        public Ray(double[] o, double[] d) {
            org = doubleMath.new3(o[0], o[1], o[2]);
            dir = doubleMath.new3(d[0], d[1], d[2]);
        }

        public Ray(double ox, double oy, double oz,
            double dx, double dy, double dz) {
            org = doubleMath.new3(ox, oy, oz);
            dir = doubleMath.new3(dx, dy, dz);
        }

        public Ray(Ray r) {
            org = doubleMath.new3(r.org[0], r.org[1], r.org[2]);
            dir = doubleMath.new3(r.dir[0], r.dir[1], r.dir[2]);
        }
    }

    public static class RayEx extends Ray {
        private final double[] ri, up;
        private final double u, r;

        public RayEx(double[] o, double[] d) {
            super(o, d);
            double x = Math.abs(dir[0]), y = Math.abs(dir[1]), z = Math.abs(dir[2]);

            // Calculate orth vector to find distance between vertex and ray (line).
            if (x < y && x < z) {
                up = doubleMath.new3(0, dir[2], -dir[1]);   // x smallest, up = ray x X
            } else if (y < z) {
                up = doubleMath.new3(dir[2], 0, -dir[0]);    // y smallest, up = Y x ray
            } else {
                up = doubleMath.new3(dir[1], -dir[0], 0);    // z smallest, up = ray x Z
            }
            // calculate right vector (right = up x dir)
            ri = doubleMath.vmul3(up, dir);

            // to calculate distance origin should project to up and right
            u = doubleMath.smul3(org, up);
            // u and r are the origin's offsets along up and ri; with them, upDist and riDist
            // measure a point's offset from the ray line.
            r = doubleMath.smul3(org, ri);
        }

        public final double upDist(double[] v) {
            return doubleMath.smul3(v, up) - u;
        }

        public final double riDist(double[] v) {
            return doubleMath.smul3(v, ri) - r;
        }
    }
    //---------- End Ray classes

    //---------- Picker utilities -----
    /**
     * Draft picking function - check tangent.
     * Result: true if cone picks bounding sphere around shape
     *
     * @param shape picked shape
     * @param ray ray geometry
     * @param rayLength =-1 for no ray length limit
     * @param beam picked cone angle
     */
    public final static boolean pickDraft(Mesh shape, Ray ray, double rayLength, double beam) {
        // The sphere is grown one vertex at a time (Ritter-style), so it encloses every vertex but
        // is not always the smallest.
        int nItems = shape.vertexCount();
        Enumeration<Vertex> vIt = shape.vertexFirst();
        if (nItems == 0) {
            return false;
        }
        // Seed: a sphere of radius 0 at the first vertex.
        Vertex vt = vIt.nextElement();
        --nItems;
        Vec vPos = vt.getPoint().position();
        double[] center = doubleMath.new3(vPos.x(), vPos.y(), vPos.z());
        double radius = 0;
        while (nItems-- > 0) {
            Vertex vertex = vIt.nextElement();
            double[] pos = vertex.getPoint().position().get();
            double[] dPos = doubleMath.sub3(pos, center);
            double r = doubleMath.modsq3(dPos);
            if (r > radius * radius) {
                r = Math.sqrt(r);
                // Move the center halfway toward the outlying point. Example: radius 1, point at
                // distance 3 gives dr = 1, so the new radius is 2.
                double dr = 0.5 * (r - radius);
                doubleMath.mul3(dPos, dr / r);
                doubleMath.addeq(center, dPos);
                radius += dr;
            }
        }
        double[] v = doubleMath.sub3(center, ray.org);
        double m = Math.sqrt(doubleMath.modsq3(v));
        if (m <= radius) {
            return true; // ray origin is inside or on the sphere.
        }
        // -1 is the sentinel for no ray length limit; otherwise the sphere must start within
        // rayLength of the origin.
        if (rayLength != -1 && m > radius + rayLength) {
            return false;
        }

        // The acos and asin below assume ray.dir is unit length; the origin is outside the
        // sphere here, so the asin argument stays below 1.
        m = 1.0 / m;
        // find angle a between v (the vector from ray origin to sphere center)
        // and ray direction
        double a = Math.acos(m * doubleMath.smul3(ray.dir, v));
        // picked if the beam cone reaches the angular radius of the bounding sphere.
        return a <= beam || a < beam + Math.asin(m * radius);
    }

    //---------- End Picker utilities -----

    protected Mesh m_pickedMesh = null;
    protected Object m_pickedObject = null;

    public void reset() {
        m_pickedMesh = null;
        m_pickedObject = null;
    }

    public final Mesh getPickedMesh() {
        return m_pickedMesh;
    }

    public final Object getPickedObject() {
        return m_pickedObject;
    }

    public abstract double[] getMembers();

    public abstract void setBeam(double beam);
}
