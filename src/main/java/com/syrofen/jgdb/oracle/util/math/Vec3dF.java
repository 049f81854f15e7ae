package com.syrofen.jgdb.oracle.util.math;

import com.syrofen.jgdb.api.gdb.Vec;

/**
 * Immutable 3D double vector; every operation returns a new instance and never changes this one.
 */
public final class Vec3dF implements Vec {
    public final double x, y, z;

    public Vec3dF() {
        this.x = this.y = this.z = 0.0;
    }

    public Vec3dF(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }


    /**
     * Builds a new Vec3dF from the given components; this instance's values are not used.
     */
    public Vec toVec(double x, double y, double z) {
        return new Vec3dF(x, y, z);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double[] get() {
        return new double[]{x, y, z};
    }

    /**
     * Copies into a Vec3d with the same components.
     */
    public final Vec3d toVec3d() {
        return new Vec3d(this.x, this.y, this.z);
    }

    public final static Vec3d toVec3d(Vec3dF t) {
        return new Vec3d(t.x, t.y, t.z);
    }

    /**
     * Returns a unit copy; a zero-length vector gives (0,0,0) rather than dividing by zero.
     * Example: (3,0,4) has squared length 25, factor 1/5, result (0.6,0,0.8).
     */
    public final Vec3dF norm() {
        double m = x * x + y * y + z * z;
        if (m > 0) {
            m = 1.0 / Math.sqrt(m);
            return new Vec3dF(x * m, y * m, z * m);
        }
        return new Vec3dF();
    }

    /**
     * Static form of norm with the same zero-length rule.
     */
    public final static Vec3dF norm(Vec3dF t) {
        double m = t.x * t.x + t.y * t.y + t.z * t.z;
        if (m > 0) {
            m = 1.0 / Math.sqrt(m);
            return new Vec3dF(t.x * m, t.y * m, t.z * m);
        }
        return new Vec3dF();
    }

    /**
     * Euclidean length; modSq skips the square root for comparisons.
     */
    public final static double mod(Vec3dF t) {
        return Math.sqrt(t.x * t.x + t.y * t.y + t.z * t.z);
    }

    public final static double modSq(Vec3dF t) {
        return t.x * t.x + t.y * t.y + t.z * t.z;
    }

    /**
     * Rotate around Z with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, z constant
     */
    public final Vec3dF rotXY(double sg, double cg) {
        // Standard 2D rotation in the XY plane by the angle whose sine and cosine are given.
        // Example: (1,0,z) with sg=1, cg=0 gives (0,1,z).
        double xn = x * cg - y * sg;
        double yn = x * sg + y * cg;
        return new Vec3dF(xn, yn, z);
    }

    /**
     * Rotate around X with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, x constant
     */
    public final Vec3dF rotYZ(double sg, double cg) {
        // Same rotation pattern applied to the YZ plane.
        double yn = y * cg - z * sg;
        double zn = y * sg + z * cg;
        return new Vec3dF(x, yn, zn);
    }

    /**
     * Rotate around Y with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, y constant
     */
    public final Vec3dF rotZX(double sg, double cg) {
        // Sign layout differs from the other two so that Z turns towards X for positive sg;
        // (0,0,1) with sg=1, cg=0 gives (1,0,0).
        double xn = z * sg + x * cg;
        double zn = z * cg - x * sg;
        return new Vec3dF(xn, y, zn);
    }

    /**
     * Rotate around Z with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, z constant
     */
    public final static Vec3dF rotXY(Vec3dF t, double sg, double cg) {
        double xn = t.x * cg - t.y * sg;
        double yn = t.x * sg + t.y * cg;
        return new Vec3dF(xn, yn, t.z);
    }

    /**
     * Rotate around X with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, x constant
     */
    public final static Vec3dF rotYZ(Vec3dF t, double sg, double cg) {
        double yn = t.y * cg - t.z * sg;
        double zn = t.y * sg + t.z * cg;
        return new Vec3dF(t.x, yn, zn);
    }

    /**
     * Rotate around Y with sin and cos
     *
     * @param sg sin
     * @param cg cos
     * @return rotated vector, y constant
     */
    public final static Vec3dF rotZX(Vec3dF t, double sg, double cg) {
        double xn = t.z * sg + t.x * cg;
        double zn = t.z * cg - t.x * sg;
        return new Vec3dF(xn, t.y, zn);
    }


    public final Vec3dF add(Vec3dF b) {
        return new Vec3dF(this.x + b.x, this.y + b.y, this.z + b.z);
    }


    public final static Vec3dF add(Vec3dF a, Vec3dF b) {
        return new Vec3dF(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public final Vec3dF sub(Vec3dF b) {
        return new Vec3dF(this.x - b.x, this.y - b.y, this.z - b.z);
    }

    public final static Vec3dF sub(Vec3dF a, Vec3dF b) {
        return new Vec3dF(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Dot product.
     */
    public final double smul(Vec3dF b) {
        return this.x * b.x + this.y * b.y + this.z * b.z;
    }

    public final static double smul(Vec3dF a, Vec3dF b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public final Vec3dF mul(double k) {
        return new Vec3dF(this.x * k, this.y * k, this.z * k);
    }

    public final static Vec3dF mul(Vec3dF t, double k) {
        return new Vec3dF(t.x * k, t.y * k, t.z * k);
    }

    /**
     * Cross product this × b; order matters, b × this gives the negated vector.
     */
    public final Vec3dF vmul(Vec3dF b) {
        double ax = this.y * b.z - this.z * b.y;
        double ay = this.z * b.x - this.x * b.z;
        double az = this.x * b.y - this.y * b.x;
        return new Vec3dF(ax, ay, az);
    }

    public final static Vec3dF vmul(Vec3dF a, Vec3dF b) {
        double ax = a.y * b.z - a.z * b.y;
        double ay = a.z * b.x - a.x * b.z;
        double az = a.x * b.y - a.y * b.x;
        return new Vec3dF(ax, ay, az);
    }


    /**
     * Exact comparison with zero, no tolerance.
     */
    public final boolean is0() {
        return (this.x == 0.0 && this.y == 0.0 && this.z == 0.0);
    }

    /**
     * Exact component equality; tiny rounding differences count as unequal.
     */
    public final boolean isEq(Vec3dF b) {
        return this.x == b.x && this.y == b.y && this.z == b.z;
    }

    public final static boolean isEq(Vec3dF a, Vec3dF b) {
        return a.x == b.x && a.y == b.y && a.z == b.z;
    }

}
