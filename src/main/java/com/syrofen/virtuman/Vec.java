package com.syrofen.virtuman;

//
// The Vec class provides allocation and a set of functions
// for three element vectors of doubles.
//

final
public class Vec implements Constants {

    //
    // The number of elements in vectors.
    //
    public static final int N = 3;

    public static double[] alloc() {
        return new double[N];
    }

    //
    // double[] alloc (double x, double y, double z)
    //
    // Allocates new vector and sets its elements to `x', `y' and `z'.
    // Returns the new vector.
    //
    public static double[] alloc(double x, double y, double z) {
        double[] value = new double[N];
        value[0] = x;
        value[1] = y;
        value[2] = z;
        return value;
    }

    //
    // double[] dup (double[] v)
    //
    // Allocates new vector and sets its elements to `v' values.
    // Returns the new vector.
    //
    public static double[] dup(double v[]) {
        // `v` must have at least 3 elements, and any extra ones are ignored.
        return alloc(v[0], v[1], v[2]);
    }

    //
    // void copy (double[] from, double[] to)
    //
    // Copies `from' vector elements to `to' vector.
    //
    public static void copy(double[] from, double[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    //
    // The character to separate `x', `y' and `z' coordinates of vector
    // while printing.
    //
    private static final char COORD_SEPARATOR = ' ';

    /**
     * The output is three numbers separated by spaces, in the 6 significant digit form used by
     * `Num`.
     */
    public static void appendString(StringBuffer buffer, double[] value) {
        if (value == null) throw new IllegalArgumentException("value");
        Num.appendDouble(buffer, value[0]);
        buffer.append(COORD_SEPARATOR);
        Num.appendDouble(buffer, value[1]);
        buffer.append(COORD_SEPARATOR);
        Num.appendDouble(buffer, value[2]);
    }

    public static String toString(double[] v) {
        if (v == null) return null;
        StringBuffer buffer = new StringBuffer(32);
        appendString(buffer, v);
        return buffer.toString();
    }

    //
    // boolean eq (double[] a, double[] b)
    //
    // Returns whether vectors are equal with precision 0.000001.
    //
    public static boolean eq(double[] a, double[] b) { return eq(a, b, 0.000001); }

    //
    // void add (double[] a, double[] b, double[] r)
    //
    // Sums vectors `a' and `b' and sets the result to `r' vector.
    //
    public static void add(double[] a, double[] b, double[] r) {
        // `r` may be the same array as `a` or `b`, because each element is read before it is
        // written.
        r[0] = a[0] + b[0];
        r[1] = a[1] + b[1];
        r[2] = a[2] + b[2];
    }

    //
    // void sub (double[] a, double[] b, double[] r)
    //
    // Subs vectors `a' and `b' and sets the result to `r' vector.
    //
    public static void sub(double[] a, double[] b, double[] r) {
        r[0] = a[0] - b[0];
        r[1] = a[1] - b[1];
        r[2] = a[2] - b[2];
    }

    //
    // void mul (double[] v, double f, double[] r)
    //
    // Multiplies vectors `v' by scalar `f' and sets the result to `r' vector.
    //
    public static void mul(double[] v, double f, double[] r) {
        r[0] = v[0] * f;
        r[1] = v[1] * f;
        r[2] = v[2] * f;
    }

    //
    // boolean eq (double[] a, double[] b, double e)
    //
    // Returns whether vectors are equal with precision `e'.
    //
    public static boolean eq(double[] a, double[] b,
                             double e) {
        // The tolerance applies to each component separately, like a box rather than a distance;
        // with e=0.1, (0,0,0) and (0.09,0.09,0.09) are equal.
        if (Math.abs(a[0] - b[0]) > e) return false;
        if (Math.abs(a[1] - b[1]) > e) return false;
        if (Math.abs(a[2] - b[2]) > e) return false;
        return true;
    }

    public static String formatValue(double[] v) {
        // A null vector prints as the word `none`, unquoted, so it can be told apart from a quoted
        // value.
        if (v == null) return "none";
        StringBuffer buffer = new StringBuffer(32);
        buffer.append('"');
        appendString(buffer, v);
        buffer.append('"');
        return buffer.toString();
    }

}
