package com.syrofen.jgdb.oracle.util.math;

/**
 * Vector maths on double arrays: 3-D vectors (3 elements) and 2-D vectors (2 elements).
 * Methods named new*, add, sub, vmul and norm return new arrays; *eq, mul, div and set change
 * their first argument in place.
 */
public final class doubleMath {

    private doubleMath() {
    }

    /**
     * Methods ending in 3 read and write only indices 0 to 2, and those ending in 2 only 0 and 1,
     * so longer arrays are accepted and their extra elements are left untouched.
     */
    public static final double[] new3(double x, double y, double z) {
        return new double[] { x, y, z };
    }

    public static final double[] add3(double[] a, double[] b) {
        return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
    }

    public static final double[] sub3(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    /** Cross product a x b. */
    public static final double[] vmul3(double[] a, double[] b) {
        // Right-handed cross product, for example (1,0,0) x (0,1,0) = (0,0,1); swapping a and b
        // flips the sign.
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    public static final double[] newmul3(double[] a, double k) {
        return new double[] { a[0] * k, a[1] * k, a[2] * k };
    }

    public static final double[] newdiv3(double[] a, double k) {
        // A k of 0 gives infinite or NaN components, as nothing checks it.
        return new double[] { a[0] / k, a[1] / k, a[2] / k };
    }

    /** Dot product. */
    public static final double smul3(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static final void mul3(double[] a, double k) {
        a[0] *= k;
        a[1] *= k;
        a[2] *= k;
    }

    public static final void div3(double[] a, double k) {
        a[0] /= k;
        a[1] /= k;
        a[2] /= k;
    }

    public static final void addeq(double[] a, double[] b) {
        a[0] += b[0];
        a[1] += b[1];
        a[2] += b[2];
    }

    public static final void subeq(double[] a, double[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
        a[2] -= b[2];
    }

    /** Makes a unit length in place; a zero vector stays zero. */
    public static final void normeq(double[] a) {
        double len = vecmod3(a);
        // Only an exact zero length is skipped; a very short nonzero vector is still divided and
        // may come out with large rounding error.
        if (len != 0) div3(a, len);
    }

    public static final void set(double[] a, double[] b) {
        a[0] = b[0];
        a[1] = b[1];
        a[2] = b[2];
    }

    public static final void set(double[] a, double x, double y, double z) {
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    /** A new unit vector along a; a zero vector gives a new zero vector. */
    public static final double[] norm(double[] a) {
        // The copy leaves a unchanged.
        double[] r = new double[] { a[0], a[1], a[2] };
        normeq(r);
        return r;
    }

    public static final double vecmod3(double[] a) {
        return Math.sqrt(vecmodsq3(a));
    }

    public static final double vecmodsq3(double[] a) {
        return a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
    }

    public static final double modsq3(double[] a) {
        return vecmodsq3(a);
    }

    /**
     * Exact comparison: -0.0 counts as zero, and a NaN component makes the result false.
     */
    public static final boolean is0(double[] a) {
        return a[0] == 0 && a[1] == 0 && a[2] == 0;
    }

    /** Cosine of the angle between a and b. */
    public static final double cosAngle3(double[] a, double[] b) {
        // One square root of the product instead of two. For (1,0,0) and (1,1,0) this gives
        // 1/sqrt(2) = 0.707. A zero vector gives 0/0 = NaN. Rounding can push the result slightly
        // past 1 or -1, and Math.acos returns NaN there, so limit can clamp it first.
        return smul3(a, b) / Math.sqrt(vecmodsq3(a) * vecmodsq3(b));
    }

    public static final double[] sub2(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1] };
    }

    public static final double[] newmul2(double[] a, double k) {
        return new double[] { a[0] * k, a[1] * k };
    }

    public static final double[] newdiv2(double[] a, double k) {
        return new double[] { a[0] / k, a[1] / k };
    }

    /** A new unit 2-D vector along a; a zero vector gives a new zero vector. */
    public static final double[] norm2(double[] a) {
        double[] r = new double[] { a[0], a[1] };
        normeq2(r);
        return r;
    }

    public static final double smul2(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    public static final double vecmodsq2(double[] a) {
        return a[0] * a[0] + a[1] * a[1];
    }

    public static final double modsq2(double[] a) {
        return vecmodsq2(a);
    }

    public static final double vecmod2(double[] a) {
        return Math.sqrt(vecmodsq2(a));
    }

    public static final void normeq2(double[] a) {
        double len = vecmod2(a);
        // This multiplies by 1/len where normeq divides, so the 2-D and 3-D results can differ in
        // the last bit.
        if (len != 0) mul2(a, 1 / len);
    }

    public static final void mul2(double[] a, double k) {
        a[0] *= k;
        a[1] *= k;
    }

    public static final void addeq2(double[] a, double[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    public static final void set2(double[] a, double[] b) {
        a[0] = b[0];
        a[1] = b[1];
    }

    public static final void set2(double[] a, double x, double y) {
        a[0] = x;
        a[1] = y;
    }

    /** x clamped to [lo, hi]. */
    public static final double limit(double x, double lo, double hi) {
        // A NaN x fails both tests and comes back as NaN. When lo > hi, any x below lo returns lo.
        return x < lo ? lo : (x > hi ? hi : x);
    }
}
