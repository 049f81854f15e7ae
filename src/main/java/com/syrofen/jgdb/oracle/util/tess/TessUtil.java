/*
 * Static 2D geometry helpers for tessellation. points_to_plane flattens 3D points by dotting each
 * one with two given vectors, and the other methods test the flattened points. edgeSign is the
 * orientation test that lineCrooss, canFlip, needDelauneyFlip and check_counter_for_cross build
 * on, and cos3vec feeds the flip decision.
 */
package com.syrofen.jgdb.oracle.util.tess;

import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.oracle.util.math.Vec2dF;
import com.syrofen.jgdb.oracle.util.math.Vec3d;

public class TessUtil {

    /**
     * Point i comes from field[3i..3i+2] and maps to (p·norm, p·third), with no normalising:
     * p=(1,2,3), norm=(1,0,0) and third=(0,1,0) give (1,2).
     */
    public final static Vec2dF[] points_to_plane(double field[],
            int pnts_cnt,
            Vec3d norm, Vec3d third) {
        Vec2dF planed_arr[] = new Vec2dF[pnts_cnt];

        double nx = norm.x();
        double ny = norm.y();
        double nz = norm.z();

        double tx = third.x();
        double ty = third.y();
        double tz = third.z();

        int j = 0;

        for (int i = 0; i < pnts_cnt; ++i) {

            j = i * 3;

            double px = field[j + 0];
            double py = field[j + 1];
            double pz = field[j + 2];

            planed_arr[i] = new Vec2dF(px * nx + py * ny + pz * nz,
                    px * tx + py * ty + pz * tz);
        }

        return planed_arr;
    }

    public final static Vec2dF[] points_to_plane(Vec[] poly,
            int pnts_cnt,
            Vec3d norm, Vec3d third) {
        Vec2dF planed_arr[] = new Vec2dF[pnts_cnt];

        double nx = norm.x();
        double ny = norm.y();
        double nz = norm.z();

        double tx = third.x();
        double ty = third.y();
        double tz = third.z();

        for (int i = 0; i < pnts_cnt; ++i) {
            double px = poly[i].x();
            double py = poly[i].y();
            double pz = poly[i].z();

            planed_arr[i] = new Vec2dF(px * nx + py * ny + pz * nz,
                    px * tx + py * ty + pz * tz);
        }

        return planed_arr;
    }

    /**
     * Pairs each edge (i,i+1) with every edge from i+2 on, the last of which closes back to
     * children[0]. Returns false at the first proper crossing, as for the bowtie
     * (0,0),(1,1),(1,0),(0,1), and true otherwise.
     */
    public final static boolean check_counter_for_cross(Vec2dF[] children) {
        for (int i = 0; i < children.length - 1; ++i) {
            for (int j = i + 2; j < children.length; ++j) {
                if (j == children.length - 1) {
                    if (lineCrooss(children[i], children[i + 1],
                            children[j], children[0])) {
                        return false;
                    }
                } else {
                    if (lineCrooss(children[i], children[i + 1],
                            children[j], children[j + 1])) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // checking the counterclockwiseness of the triangle
    public final static double edgeSign(Vec2dF v0, Vec2dF v1, Vec2dF v2) {
        double gapL = v1.x - v0.x;
        double gapR = v2.x - v1.x;
        return -((v1.y - v2.y) * gapL + (v1.y - v0.y) * gapR);
    }

    /**
     * Both triangles on the diagonal v0–v3 must have a positive edgeSign.
     */
    public final static boolean canFlip(Vec2dF v0, Vec2dF v1, Vec2dF v2, Vec2dF v3) {
        return edgeSign(v0, v1, v3) > 0.0 && edgeSign(v3, v2, v0) > 0.0;
    }

    /**
     * Calculates cosinus between the line from dot a to b and from b to c.
     */
    public static final double cos3vec(Vec2dF a, Vec2dF b, Vec2dF c) {
        double nx = b.x - a.x;
        double ny = b.y - a.y;

        double mx = c.x - b.x;
        double my = c.y - b.y;

        double nn = nx * nx + ny * ny;
        double mm = mx * mx + my * my;

        // A zero-length segment gives 0/0, which is NaN and fails every comparison.
        return (nx * mx + ny * my) / Math.sqrt(nn * mm);

    }

    public final static boolean needDelauneyFlip(Vec2dF v0, Vec2dF v1, Vec2dF v2, Vec2dF v3) {
        if (edgeSign(v0, v1, v3) > 0.0 && edgeSign(v3, v2, v0) > 0.0) { // first
            // check
            // canFlip
            // condition
            double cosSum = cos3vec(v1, v0, v2)
                    + cos3vec(v2, v3, v1);

            // Each cos3vec is minus the cosine of the angle at v0, or at v3, between the rays to
            // v1 and v2. Two 135° angles give 1.414 > 1 and flip; two 120° angles give exactly 1
            // and do not.
            return cosSum > 1;
        } else {
            // we can't flip polygon
            return false;
        }
    }

    /**
     * Needs strictly opposite sides both ways, so a zero product from a shared endpoint or a
     * collinear point counts as no crossing.
     */
    public final static boolean lineCrooss(Vec2dF a0, Vec2dF a1, Vec2dF b0, Vec2dF b1) {
        if (edgeSign(a0, b0, a1) * edgeSign(a0, b1, a1) >= 0.0f) {
            return false;
        }

        if (edgeSign(b0, a0, b1) * edgeSign(b0, a1, b1) >= 0.0f) {
            return false;
        }

        return true;
    }
}
