package com.syrofen.virtuman;

/**
 * Elements live in `vv[0..n)`; `vv.length` is the capacity and may be larger than `n`.
 */
final
public class MFInt32 extends MFBase {
    public static final int DEFAULT_CAPACITY = 1024;

    //
    // boolean arraysEqual (int[] v1, int p1, int v2[], int p2, int n)
    //
    // Answers whether there are `n' elements in the `v1' and 'v2' arrays
    // starting at positions `p1' and `p2' which have the same values.
    // The arrays have to either contain enough elements or be null.
    // Parameters can be null.
    //
    private static final boolean arraysEqual(
                    int[] v1, int p1, int v2[], int p2, int n) {
        // Zero elements always match, even when both arrays are null.
        if (n == 0) return true;
        // A null or too short array never matches a non-empty range.
        if ((v1 == null) || (v1.length < p1 + n)) return false;
        if ((v2 == null) || (v2.length < p2 + n)) return false;
        while (n > 0) {
            if (v1[p1] != v2[p2]) return false;
            p1++;
            p2++;
            n--;
        }
        return true;
    }

    //
    // int[] copyArray (int[] dest, int[] src, int n)
    //
    // Copies the first `n' elements of `src' into `dest', allocating a new
    // array if `dest' is null or too short.  Returns the destination array,
    // or null if `src' is null.
    //
    private static final int[] copyArray(int[] dest, int[] src, int n) {
        if (src == null) return null;
        // A `dest` that is long enough is reused, so its elements past `n` keep their old values.
        if ((dest == null) || (dest.length < n)) dest = new int[n];
        System.arraycopy(src, 0, dest, 0, n);
        return dest;
    }

    /**
     * Only the first `n` elements are compared, so arrays of different capacity can be equal.
     */
    public final boolean equals(Object obj) {
        if ( ! (obj instanceof MFInt32)) return false;
        MFInt32 other = (MFInt32) obj;
        return (n == other.n) && arraysEqual(vv, 0, other.vv, 0, n);
    }

    public final void loadFrom(MFInt32 other) {
        int length = other.n;
        // When `other.vv` is null, `vv` becomes null as well.
        vv = copyArray(vv, other.vv, length);
        n    = length;
    }

    /**
     * This constructor leaves `vv` null until `loadFrom` fills it, and `other` must not be null.
     */
    MFInt32(MFInt32 other) { loadFrom(other); }

    /**
     * Returns null for a null `src`; otherwise it reuses `dest` if one is given, so the caller
     * must keep the returned reference.
     */
    public static final MFInt32 copy(MFInt32 dest, MFInt32 src) {
        if (src == null) {
            dest = null;
        } else if (dest == null) {
            dest = new MFInt32(src);
        } else {
            dest.loadFrom(src);
        }
        return dest;
    }

    //
    // Array of integers.
    //
    private int[] vv;

    //
    // Number of elements in the `vv' array.
    //
    private int n;

    public MFInt32() {
        this(DEFAULT_CAPACITY);
    }

    public MFInt32(int capacity) {
        vv = new int[capacity];
    }

    public int getElement(int i) {
        return vv[i];
    }

    public void addElement(int v) {
        // The call runs before the store so that `vv[n]` is inside the array.
        makeRoomForOneElement();
        vv[n] = v;
        n++;
    }

    public int getLength() {
        return length();
    }

    /**
     * Growing the length exposes whatever values the array already holds past the old length.
     */
    public void setLength(int value) {
        if (value < 0) throw new IllegalArgumentException("`value' is negative");
        ensureCapacity(value);
        n = value;
    }

    //
    // Changes the capacity of this array of elements.
    //
    public void realloc(int m) {
        // Shrinking below the length truncates it, so the copy never reads past the end of the new
        // array.
        if (n > m) { n = m; }
        int[] tmp;
        tmp = new int[m];
        if (vv != null) System.arraycopy(vv, 0, tmp, 0, n);
        vv = tmp;
    }

    //
    // Number of elements in this array.
    //
    public int length() { return n; }

    public int getCapacity() { return (vv != null) ? vv.length : 0; }
    public void setCapacity(int value) { realloc(value); }

    //
    // Returns a reference to the underlying array.  The array may be longer
    // than `length', and the reference can change as the result of memory
    // reallocation (see `realloc'), so it should be reloaded before use.
    //
    public int[] getElements() { return vv; }

    //
    // Changes this array to reference `value' array.  Be carefully by using
    // this method - it sets `n' to `value.length' without check.
    //
    public void setElements(int[] value) {
        if (value == null) throw new IllegalArgumentException("`value' is null");
        // The array is shared rather than copied, so later writes through `value` change this
        // object.
        vv = value;
        n = value.length;
    }

    //
    // Changes this array to reference `value' array of `length' elements.
    // Be carefully by using this method - it sets `n' without check.
    //
    public void setElements(int[] value, int length) {
        if (value == null) throw new IllegalArgumentException("`value' is null");
        vv = value;
        n = length;
    }

    public EnumInt enumerateElements() {
        // The enumeration takes the current array and length; a later `realloc` replaces `vv` and
        // the enumeration does not see it.
        return new EnumIntArray(vv, 0, n);
    }

}
