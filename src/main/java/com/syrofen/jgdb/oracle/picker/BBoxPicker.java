package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.oracle.Beans.BoundBox;

/**
 * Bounding Box picker class.
 */
public class BBoxPicker {

    /**
     * Pick distance for ray (parameter t) intersection ray and bounding box.
     *
     * @param bbox pointer for box data
     * @param ox ray origin X coord
     * @param oy ray origin Y coord
     * @param oz ray origin Z coord
     * @param dx ray direction X vector
     * @param dy ray direction Y vector
     * @param dz ray direction Z vector
     * @return pick distance or MAX_VALUE for no intersection
     */
    public static double pick(BoundBox bbox,
        double ox, double oy, double oz, double dx, double dy, double dz) {
        // Both corners are read as {x, y, z}; the face tests below assume min <= max on every
        // axis.
        double[] min = bbox.m_bbMin.get(), max = bbox.m_bbMax.get();
        double t;

        // ray origin inside the box
        if (ox >= min[0] && ox <= max[0]
            && oy >= min[1] && oy <= max[1]
            && oz >= min[2] && oz <= max[2]) {
            return 0.0;
        }
        // plane X = min X, then the other faces by rotating and mirroring the axes
        t = check(ox, oy, oz, dx, dy, dz, min[0], min[1], min[2], max[1], max[2]);
        // check returns -1 for a miss, so any positive t is the first face hit; the faces are
        // tried in a fixed order.
        if (t > 0) {
            return t;
        }
        t = check(oy, oz, ox, dy, dz, dx, min[1], min[2], min[0], max[2], max[0]);
        if (t > 0) {
            return t;
        }
        t = check(oz, ox, oy, dz, dx, dy, min[2], min[0], min[1], max[0], max[1]);
        if (t > 0) {
            return t;
        }
        // Negating the X coordinates turns the max-X face into a "min" face, so the same check
        // covers it.
        t = check(-ox, oy, oz, -dx, dy, dz, -max[0], min[1], min[2], max[1], max[2]);
        if (t > 0) {
            return t;
        }
        t = check(-oy, oz, ox, -dy, dz, dx, -max[1], min[2], min[0], max[2], max[0]);
        if (t > 0) {
            return t;
        }
        t = check(-oz, ox, oy, -dz, dx, dy, -max[2], min[0], min[1], max[0], max[1]);
        if (t > 0) {
            return t;
        }
        // Also returned when the ray points away from every face or is parallel to it.
        return Double.MAX_VALUE;
    }


    /**
     * Tests only the plane x = x1 from the low side: y and z must land in [y1, y2] x [z1, z2].
     */
    private static double check(double ox, double oy, double oz,
        double dx, double dy, double dz,
        double x1, double y1, double z1,
        double y2, double z2) {
        double t, y, z;

        // The ray must start below x1 and move toward +x; this also guards the division below
        // against dx == 0.
        if (dx == 0.0 || ox >= x1 || (ox < x1 && dx < 0)) {
            return -1;
        }
        // Example: origin x = -2, x1 = 0, dx = 0.5 gives t = 4.
        t = (x1 - ox) / dx;
        y = oy + dy * t;
        z = oz + dz * t;
        if (y >= y1 && y <= y2 && z >= z1 && z <= z2) {
            return t;
        }
        return -1;
    }
}
