/*
 * Keeps an axis-aligned 3D box as two three-element arrays, min and max, indexed by X, Y and Z.
 * addPt, addBox and add grow the box by union, and mulBox and mul shrink it by intersection. The
 * int constructor seeds it from INIT_MIN and INIT_MAX. EMPTY gives an inverted box that the first
 * added point or box overwrites, and FULL gives the widest finite box, which mul can clip. isEmpty
 * treats any axis with no positive extent as empty, and accumulate relies on this to skip such
 * boxes. getMin and getMax return the live arrays, so a caller writing into them changes the box.
 */
package com.syrofen.virtuman;

public final class BoundingBox
implements
    Constants
{

    /**
     * Union axis by axis: each min coordinate takes the smaller value and each max the larger. For
     * example, x range [0,2] combined with [1,5] gives [0,5].
     */
    public void addBox(double[] aMin, double[] aMax)
    {
        if (min[0] > aMin[0])
            min[0] = aMin[0];
        if (min[1] > aMin[1])
            min[1] = aMin[1];
        if (min[2] > aMin[2])
            min[2] = aMin[2];
        if (max[0] < aMax[0])
            max[0] = aMax[0];
        if (max[1] < aMax[1])
            max[1] = aMax[1];
        if (max[2] < aMax[2])
            max[2] = aMax[2];
    }

    public double[] getMin()
    {
        return min;
    }

    public double[] getMax()
    {
        return max;
    }

    public void setMin(double[] v)
    {
        min[0] = v[0];
        min[1] = v[1];
        min[2] = v[2];
    }

    public void setMax(double[] v)
    {
        max[0] = v[0];
        max[1] = v[1];
        max[2] = v[2];
    }

    /**
     * Widens the box just enough to hold the point. On an EMPTY-seeded box, every finite
     * coordinate is below Double.MAX_VALUE and above -Double.MAX_VALUE, so the first point becomes
     * both min and max.
     */
    public void addPt(
        double[] v)
    {
        double coord = v[0];
        if (min[0] > coord)
            min[0] = coord;
        if (max[0] < coord)
            max[0] = coord;
        coord = v[1];
        if (min[1] > coord)
            min[1] = coord;
        if (max[1] < coord)
            max[1] = coord;
        coord = v[2];
        if (min[2] > coord)
            min[2] = coord;
        if (max[2] < coord)
            max[2] = coord;
    }

    public void addPt(
        double x, double y, double z)
    {
        if (min[0] > x)
            min[0] = x;
        if (max[0] < x)
            max[0] = x;
        if (min[1] > y)
            min[1] = y;
        if (max[1] < y)
            max[1] = y;
        if (min[2] > z)
            min[2] = z;
        if (max[2] < z)
            max[2] = z;
    }

    /**
     * Bounds are inclusive, so a point lying on a face counts as inside. An EMPTY-seeded box holds
     * no point, because its min exceeds its max.
     */
    public boolean hasPt(double[] v)
    {
        if (v[0] < min[0] || v[0] > max[0])
            return false;
        if (v[1] < min[1] || v[1] > max[1])
            return false;
        if (v[2] < min[2] || v[2] > max[2])
            return false;
        return true;
    }

    public void translate(double[] v)
    {
        Vec.add(min, v, min);
        Vec.add(max, v, max);
    }

    public boolean isEmpty()
    {
        // An axis with zero or negative extent makes the box empty. A box built from a single
        // point, or one that is flat on any axis, therefore reports empty, as does the inverted
        // EMPTY seed.
        return min[0] >= max[0] || min[1] >= max[1] || min[2] >= max[2];
    }

    /**
     * A null box is treated the same as an empty one.
     */
    public static boolean isEmpty(BoundingBox b)
    {
        return b == null || b.isEmpty();
    }

    /**
     * stdSize indexes INIT_MIN and INIT_MAX, so only EMPTY (0) and FULL (1) are valid; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public BoundingBox(int stdSize)
    {
        min[Z] = min[Y] = min[X] = INIT_MIN[stdSize];
        max[Z] = max[Y] = max[X] = INIT_MAX[stdSize];
    }

    /**
     * The coordinates are copied into this box's own arrays, so later changes to aMin or aMax do
     * not move the box.
     */
    public BoundingBox(double[] aMin, double[] aMax)
    {
        setMin(aMin);
        setMax(aMax);
    }

    public BoundingBox(BoundingBox other)
    {
        setMin(other.min);
        setMax(other.max);
    }

    public BoundingBox()

    {
        this(EMPTY);
    }

    public void add(BoundingBox other)
    {
        addBox(other.min, other.max);
    }

    /**
     * Grows a in place and returns it, or returns a new copy of b when a is null. A null or empty
     * b leaves a untouched, and a may then still be null, so callers must use the return value.
     */
    public static BoundingBox accumulate(BoundingBox a, BoundingBox b)
    {
        if (isEmpty(b))
            return a;
        if (a == null)
            return new BoundingBox(b);
        a.add(b);
        return a;
    }

    /**
     * Intersection: min coordinates take the larger value and max the smaller. Disjoint boxes end
     * up inverted, so isEmpty reports true; for example, x [0,2] against [3,5] gives min 3 and max
     * 2.
     */
    public void mulBox(double[] aMin, double[] aMax)
    {
        if (min[0] < aMin[0])
            min[0] = aMin[0];
        if (min[1] < aMin[1])
            min[1] = aMin[1];
        if (min[2] < aMin[2])
            min[2] = aMin[2];
        if (max[0] > aMax[0])
            max[0] = aMax[0];
        if (max[1] > aMax[1])
            max[1] = aMax[1];
        if (max[2] > aMax[2])
            max[2] = aMax[2];
    }

    public void mul(BoundingBox other)
    {
        mulBox(other.min, other.max);
    }

    /**
     * Returns a new array on each call.
     */
    public double[] getCenter()
    {
        double[] value =
            {
                (max[0] + min[0]) / 2, (max[1] + min[1]) / 2,
                (max[2] + min[2]) / 2 };
        return value;
    }

    /**
     * On an EMPTY-seeded box, max - min on each axis is -MAX_VALUE - MAX_VALUE, which overflows to
     * negative infinity.
     */
    public double[] getSize()
    {
        double[] value =
            { max[0] - min[0], max[1] - min[1], max[2] - min[2] };
        return value;
    }

    public String toString()
    {
        // AVG_BOX_STRLEN is only the starting capacity, and the buffer grows if the text is
        // longer. The result is min, a space, then max, each written by Vec.appendString.
        StringBuffer buffer =
            new StringBuffer(Constants.AVG_BOX_STRLEN);
        Vec.appendString(buffer, min);
        buffer.append(' ');
        Vec.appendString(buffer, max);
        return buffer.toString();
    }

    /**
     * Owned by this box, but getMin hands out this same array rather than a copy.
     */
    private final double[] min = new double[3];

    private final double[] max = new double[3];

    public static final int EMPTY = 0;

    public static final int FULL = 1;

    /**
     * Indexed by EMPTY and FULL. The EMPTY entries start min at the largest double and max at the
     * most negative, so any added value replaces them.
     */
    private static final double[] INIT_MIN =
        { Double.MAX_VALUE, -Double.MAX_VALUE };

    private static final double[] INIT_MAX =
        { -Double.MAX_VALUE, Double.MAX_VALUE };

}
