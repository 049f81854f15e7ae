package com.syrofen.virtuman;

/**
 * The three coordinate arrays run in parallel: vector i is (xx[i], yy[i], zz[i]), and all three
 * have the same capacity.
 */
final
public class MFVec3f extends MFBase implements Constants {

    public static final int DEFAULT_CAPACITY = 512;

    //
    // boolean arraysEqual (double[] v1, int p1, double v2[], int p2, int n)
    //
    // Answers whether there are `n' elements in the `v1' and 'v2' arrays
    // starting at positions `p1' and `p2' which have the same values.
    // The arrays have to either contain enough elements or be null.
    // Parameters can be null.
    //
    private static final boolean arraysEqual(
                    double[] v1, int p1, double v2[], int p2, int n) {
        // Zero elements always match, even when both arrays are null.
        if (n == 0) return true;
        if ((v1 == null) || (v1.length < p1 + n)) return false;
        if ((v2 == null) || (v2.length < p2 + n)) return false;
        while (n > 0) {
            // This is exact double comparison, so values that differ only by rounding make the
            // arrays unequal, and NaN never equals itself.
            if (v1[p1] != v2[p2]) return false;
            p1++;
            p2++;
            n--;
        }
        return true;
    }

    //
    // double[] copyArray (double[] dest, double[] src, int n)
    //
    // Copies the first `n' elements of `src' into `dest', allocating a new
    // array if `dest' is null or too short.  Returns the destination array,
    // or null if `src' is null.
    //
    private static final double[] copyArray(double[] dest, double[] src, int n) {
        if (src == null) return null;
        if ((dest == null) || (dest.length < n)) dest = new double[n];
        System.arraycopy(src, 0, dest, 0, n);
        return dest;
    }

    public final boolean equals(Object obj) {
        if ( ! (obj instanceof MFVec3f)) return false;
        MFVec3f other = (MFVec3f) obj;
        // Only the first `n` vectors are compared; capacity does not matter.
        return (n == other.n)
                && arraysEqual(xx, 0, other.xx, 0, n)
                && arraysEqual(yy, 0, other.yy, 0, n)
                && arraysEqual(zz, 0, other.zz, 0, n);
    }

    public final void loadFrom(MFVec3f other) {
        int length = other.n;
        // A reused destination array keeps its stale values past `n`.
        xx = copyArray(xx, other.xx, length);
        yy = copyArray(yy, other.yy, length);
        zz = copyArray(zz, other.zz, length);
        n = length;
    }

    public MFVec3f(MFVec3f other) { loadFrom(other); }

    public static final MFVec3f copy(MFVec3f dest, MFVec3f src) {
        if (src == null) {
            dest = null;
        } else if (dest == null) {
            dest = new MFVec3f(src);
        } else {
            dest.loadFrom(src);
        }
        return dest;
    }

    //
    // The array of x coordinates of the vectors of the array.
    //
    private double[] xx;
    
    //
    // The array of y coordinates of the vectors of the array.
    //
    private double[] yy;
    
    //
    // The array of z coordinates of the vectors of the array.
    //
    private double[] zz;

    //
    // The number of vectors in the array.
    //
    private int n;

    public MFVec3f() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Here `n` is the starting capacity, not the length; the length starts at 0.
     */
    public MFVec3f(int n) {
        super();
        this.xx = new double[n];
        this.yy = new double[n];
        this.zz = new double[n];
        this.n = 0;
    }

    public void getElement(int i, double[] v) {
        v[0] = xx[i];
        v[1] = yy[i];
        v[2] = zz[i];
    }

    public void addElement(double[] value) {
        // Only the first three entries of `value` are read, and any extra ones are ignored.
        if ((value == null) || (value.length < 3)) throw new IllegalArgumentException("`value'");
        makeRoomForOneElement();
        xx[n] = value[0];
        yy[n] = value[1];
        zz[n] = value[2];
        n++;
    }

    public int getLength() {
        return length();
    }

    public void setLength(int value) {
        if (value < 0) throw new IllegalArgumentException("`value' is negative");
        ensureCapacity(value);
        n = value;
    }

    //
    // int length ()
    //
    // Returns the number of vectors in the array.
    //
    public int length() { return n; }

    public void computeBoundingBox(BoundingBox boundingBox) {
        // An empty array leaves `boundingBox` unchanged.
        for (int i = n - 1; i >= 0; i--) {
            boundingBox.addPt(xx[i], yy[i], zz[i]);
        }
    }

    /**
     * For the points (0,0,0) and (2,4,6) the centroid is (1,2,3). An empty array yields the
     * origin.
     */
    public void computeCentroid(double[] v) {
        double sx = 0.0;
        double sy = 0.0;
        double sz = 0.0;
        for (int i = n - 1; i >= 0; i--) {
            sx += xx[i];
            sy += yy[i];
            sz += zz[i];
        }
        if (n > 0) {
            v[0] = sx / n;
            v[1] = sy / n;
            v[2] = sz / n;
        } else {
            v[0] = v[1] = v[2] = 0.0;
        }
    }

    /**
     * Translates every vector by `v`, for example (1,1,1) plus (0,2,0) gives (1,3,1).
     */
    public void add(double[] v) {
        double x = v[0];
        double y = v[1];
        double z = v[2];
        for (int i = n - 1; i >= 0; i--) {
            xx[i] += x;
            yy[i] += y;
            zz[i] += z;
        }
    }

    //
    // void realloc (int m)
    //
    // Changes the capacity of this array of vectors.
    //
    public void realloc(int m) {
        // The length is clamped first so that each copy stays within the new capacity `m`.
        if (n > m) n = m;
        double[] tmp;
        tmp = new double[m];
        // All three arrays are replaced with the same capacity so that the parallel indexing still
        // holds.
        System.arraycopy(zz, 0, tmp, 0, n);
        zz = tmp;
        tmp = new double[m];
        System.arraycopy(yy, 0, tmp, 0, n);
        yy = tmp;
        tmp = new double[m];
        System.arraycopy(xx, 0, tmp, 0, n);
        xx = tmp;
    }

    public int getCapacity() { return (xx != null) ? xx.length : 0; }
    public void setCapacity(int value) { realloc(value); }

    //
    // double[] getElementsAsFlatArray ()
    //
    // Returns a flat array of the vector coordinates
    // having three times more elements than `length'.
    //
    public double[] getElementsAsFlatArray() {
        int n = length();
        // For 2 vectors the array holds 6 values in the order x0 y0 z0 x1 y1 z1.
        double[] value = new double[3 * n];
        getElements(0, n, value, 0);
        return value;
    }

    //
    // void setElementsAsFlatArray (double[] value)
    //
    // Sets the array from the flat array of coordinates
    // having three times more elements than the array will have.
    //
    public void setElementsAsFlatArray(double[] value) {
        if (value == null) throw new IllegalArgumentException("`value' is null");
        // Leftover values are dropped: 7 values give 2 vectors, and the seventh is ignored.
        int n = value.length / 3;
        // The length must be set before the copy so that the capacity covers index n-1.
        setLength(n);
        setElements(0, n, value, 0);
    }

    //
    // void setElements (float[] value)
    //
    // Sets the array from a flat array of floats.
    // The first float specifies the x value of the first vector, and the
    // next float specifies the y value of the vector.  If the number of
    // floats is not a multiple of 3, only the values up to the last
    // triple are used.
    //
    public void setElements(float[] value) {
        if (value == null) throw new IllegalArgumentException("`value' is null");
        int n = value.length / 3;
        setLength(n);
        setElements(0, n, value, 0);
    }

    public void setElements(double[] value, int length) {
        if (value == null) throw new IllegalArgumentException("`value' is null");
        // `value` must hold at least 3*`length` entries, or the copy fails partway after the
        // length has already changed.
        setLength(length);
        setElements(0, length, value, 0);
    }

    /**
     * Copies `n` vectors starting at vector `i` into `b` starting at offset `j`, three values
     * each; `n` is turned into the end index.
     */
    public void getElements(int i, int n, double[] b, int j) {
        for ( n += i ; i < n ; i++, j += 3 ) {
            b[j + 0] = xx[i];
            b[j + 1] = yy[i];
            b[j + 2] = zz[i];
        }
    }

    public void setElements(int i, int n, double[] b, int j) {
        for ( n += i ; i < n ; i++, j += 3 ) {
            xx[i] = b[j + 0];
            yy[i] = b[j + 1];
            zz[i] = b[j + 2];
        }
    }

    /**
     * Each float is widened to double exactly.
     */
    public void setElements(int i, int n, float[] b, int j) {
        for ( n += i ; i < n ; i++, j += 3 ) {
            xx[i] = b[j + 0];
            yy[i] = b[j + 1];
            zz[i] = b[j + 2];
        }
    }

}
