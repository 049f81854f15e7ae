/*
 * Static geometry helpers over Vec points and Vec3d normals: triangle normals, angle cosines,
 * point distances, a signed-volume orientation test, the root-mean-square spread of a point set,
 * and getConusNormal, which searches for one direction close to every normal in a set. Within this
 * file, getConusNormal is the only caller of the determinant helpers, which it uses to solve a 3×3
 * system by Cramer's rule. The only shared state is the tolerance constant.
 */
package com.syrofen.jgdb.oracle.util.math;

import com.syrofen.jgdb.api.gdb.Vec;

/**
 * common set of functions used in JGDB
 */

public class VecUtil {

    /**
     * Tolerance used three ways in getConusNormal: as a margin in the first cone test, as the
     * smallest usable determinant, and as the limit on cosn.
     */
    private final static double acc = 0.001;

    /**
     * Returns the cross product (p1-p2)×(p1-p3), which equals (p2-p1)×(p3-p1), so it follows the
     * right-hand rule for p1→p2→p3; it is not normalized and is zero for collinear points.
     */
    public static Vec vec3normal(Vec p1, Vec p2, Vec p3) {
        double ux = p1.x() - p2.x();
        double uy = p1.y() - p2.y();
        double uz = p1.z() - p2.z();
        double vx = p1.x() - p3.x();
        double vy = p1.y() - p3.y();
        double vz = p1.z() - p3.z();
        return new Vec3d(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
    }

    //------------------------------------------------------------------------
    public final static double getDet(Vec3d a1, Vec3d a2, Vec3d a3) {
        //       a1.x a1.y a1.z
        // det = a2.x a2.y a2.z
        //       a3.x a3.y a3.z
        return a1.x * a2.y * a3.z + a2.x * a3.y * a1.z + a1.y * a2.z * a3.x
                - a3.x * a2.y * a1.z - a3.y * a2.z * a1.x - a2.x * a1.y * a3.z;
    }

    /**
     * Same determinant as getDet with every x entry replaced by 1; divided by getDet it gives the
     * x of the vector whose dot product with a1, a2 and a3 is 1 (Cramer's rule).
     */
    public final static double getDetX(Vec3d a1, Vec3d a2, Vec3d a3) {
        //       a1.x a1.y a1.z
        // det = a2.x a2.y a2.z
        //       a3.x a3.y a3.z
        return a2.y * a3.z + a3.y * a1.z + a1.y * a2.z
                - a2.y * a1.z - a3.y * a2.z - a1.y * a3.z;
    }

    /**
     * getDet with every y entry replaced by 1, giving the y of that solution.
     */
    public final static double getDetY(Vec3d a1, Vec3d a2, Vec3d a3) {
        //       a1.x a1.y a1.z
        // det = a2.x a2.y a2.z
        //       a3.x a3.y a3.z
        return a1.x * a3.z + a2.x * a1.z + a2.z * a3.x
                - a3.x * a1.z - a2.z * a1.x - a2.x * a3.z;
    }

    /**
     * getDet with every z entry replaced by 1, giving the z of that solution.
     */
    public final static double getDetZ(Vec3d a1, Vec3d a2, Vec3d a3) {
        //       a1.x a1.y a1.z
        // det = a2.x a2.y a2.z
        //       a3.x a3.y a3.z
        return a1.x * a2.y + a2.x * a3.y + a1.y * a3.x
                - a3.x * a2.y - a3.y * a1.x - a2.x * a1.y;
    }

    //------------------------------------------------------------------------

    public final static double cosAngle(Vec pA1, Vec pA2, Vec pA3) {

        // Cosine of the angle at pA3 between the rays to pA1 and pA2; if either ray has zero
        // length the result is 0/0, i.e. NaN, and it is not clamped to [-1, 1].
        double ux, uy, uz, vx, vy, vz;
        ux = pA1.x() - pA3.x();
        uy = pA1.y() - pA3.y();
        uz = pA1.z() - pA3.z();
        vx = pA2.x() - pA3.x();
        vy = pA2.y() - pA3.y();
        vz = pA2.z() - pA3.z();
        double aa = ux * ux + uy * uy + uz * uz;
        double bb = vx * vx + vy * vy + vz * vz;
        double cc = ux * vx + uy * vy + uz * vz;

        return cc / Math.sqrt(aa * bb);
    }

    public final static double cosAngle2D(Vec pA1, Vec pA2, Vec pA3) {
        // Same as cosAngle but ignores z, so it measures the angle of the projection onto the XY
        // plane.
        double ux, uy, vx, vy;
        ux = pA1.x() - pA3.x();
        uy = pA1.y() - pA3.y();
        vx = pA2.x() - pA3.x();
        vy = pA2.y() - pA3.y();
        double aa = ux * ux + uy * uy;
        double bb = vx * vx + vy * vy;
        double cc = ux * vx + uy * vy;
        return cc / Math.sqrt(aa * bb);
    }

    //----------------------------------------------------------------------

    public final static double cosAngle(Vec U, Vec V) {

        double aa = U.x() * U.x() + U.y() * U.y() + U.z() * U.z();
        double bb = V.x() * V.x() + V.y() * V.y() + V.z() * V.z();
        double cc = U.x() * V.x() + U.y() * V.y() + U.z() * V.z();

        return cc / Math.sqrt(aa * bb);
    }

    //----------------------------------------------------------------------
    public final static double lenght(Vec a, Vec b) {
        double x = a.x() - b.x();
        double y = a.y() - b.y();
        double z = a.z() - b.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    //----------------------------------------------------------------------
    public final static double lenghtSq(Vec a, Vec b) {
        double x = a.x() - b.x();
        double y = a.y() - b.y();
        double z = a.z() - b.z();
        return x * x + y * y + z * z;
    }

    /**
     * Looks for a unit direction lying near all of the first N normals. It first tries the
     * bisector of the widest pair, then pairs plus a third normal solved by Cramer's rule. It
     * returns null when N < 2, when two normals are nearly opposite, or when no candidate passes.
     * ScalMul is the symmetric N×N table of dot products, with 1.0 on the diagonal.
     */
    public final static Vec getConusNormal(Vec3d[] normals, int N) {

        double[] ScalMul = new double[N * N];
        double minCos = 1.0;
        int min_i = -1, min_j = -1;
        for (int i = 0; i < N; i++) {
            ScalMul[i * N + i] = 1.0;
            for (int j = i + 1; j < N; j++) {
                double res = Vec3d.smul(normals[i], normals[j]);
                // Finds the pair with the smallest dot product, i.e. the widest angle; with <=, a
                // tie keeps the later pair.
                if (res <= minCos) {
                    minCos = res;
                    min_i = i;
                    min_j = j;
                }
                ScalMul[i * N + j] = res;
                ScalMul[j * N + i] = res;
            }
        }
        if (minCos < -0.999) return null;   // nearly opposite normals
        if (min_i >= 0 && min_j >= 0) {

            Vec3d nrm = new Vec3d(normals[min_i].x + normals[min_j].x,
                    normals[min_i].y + normals[min_j].y,
                    normals[min_i].z + normals[min_j].z);

            // For unit normals, the bisector of the widest pair has squared length 2+2·minCos, so
            // requiring each sum of dot products ≥ 1+minCos keeps every normal within half that
            // widest angle of the bisector; e.g. minCos = 0 gives cosa = 0.999, about a 45° cone.
            double cosa = 1.0 + minCos - VecUtil.acc;
            boolean isOk = true;

            for (int j = 0; j < N; j++) {
                if ((ScalMul[min_j * N + j] + ScalMul[min_i * N + j]) < cosa) {
                    isOk = false;
                    break;
                }
            }

            if (isOk) {
                nrm.norm();
                return nrm;
            } else {
                //-----------------------------------------------

                cosa = 0.25 + 0.75 * minCos;
                // Fallback: collects every pair at least nearly as wide as the widest one; e.g.
                // minCos = 0 gives a threshold of 0.25. For minCos ≤ 1 the widest pair always
                // qualifies.
                int nAnglIndex = 0;
                int i, j;

                for (i = 0; i < N; i++)
                    for (j = i + 1; j < N; j++)
                        if (ScalMul[i * N + j] <= cosa) nAnglIndex++;

                int[] AnglIndex = new int[nAnglIndex];

                int l = 0;
                for (i = 0; i < N; i++)
                    for (j = i + 1; j < N; j++)
                        if (ScalMul[i * N + j] <= cosa) {
                            // Stores the flat index i*N+j (i < j), decoded below with / and %.
                            AnglIndex[l++] = i * N + j;
                        }


                // Exchange sort into descending dot product, so narrower pairs are tried first.
                for (int kk = 0; kk < nAnglIndex - 1; kk++)
                    for (int jj = kk + 1; jj < nAnglIndex; jj++)
                        if (ScalMul[AnglIndex[kk]] < ScalMul[AnglIndex[jj]]) {
                            int pp = AnglIndex[kk];
                            AnglIndex[kk] = AnglIndex[jj];
                            AnglIndex[jj] = pp;
                        }


                for (j = 0; j < nAnglIndex; j++) {

                    int i1 = AnglIndex[j] / N, i2 = AnglIndex[j] % N;

                    int i3;
                    for (i3 = 0; i3 < N; i3++) {
                        // ScalMul[i1 + i2*N] equals ScalMul[i1*N + i2] by symmetry; i3 must be no
                        // farther from either normal than they are from each other. If i3 equals
                        // i1 or i2, two rows match, so the determinant is zero and the test below
                        // rejects it.
                        if (ScalMul[i1 + i2 * N] <= ScalMul[i1 * N + i3] &&
                                ScalMul[i1 + i2 * N] <= ScalMul[i2 * N + i3]) {

                            double dd = getDet(normals[i1], normals[i2], normals[i3]);

                            if (Math.abs(dd) > VecUtil.acc) {
                                double ddx = getDetX(normals[i1], normals[i2], normals[i3]);
                                double ddy = getDetY(normals[i1], normals[i2], normals[i3]);
                                double ddz = getDetZ(normals[i1], normals[i2], normals[i3]);

                                // nrm now has dot product 1 with each of the three normals, so all
                                // three make the same angle with it, with cosine 1/|nrm| after
                                // normalizing; cos_alpha is twice that cosine squared.
                                nrm.x = ddx / dd;
                                nrm.y = ddy / dd;
                                nrm.z = ddz / dd;

                                double cos_alpha = 2.0 / Vec3d.modSq(nrm);
                                double cosn = ScalMul[i1 * N + i3] + ScalMul[i2 * N + i3] - cos_alpha;

                                if (cosn < VecUtil.acc) {
                                    isOk = true;
                                    // Accepts only if every normal has a dot product of at least
                                    // 0.999 with nrm as it stands, before normalizing.
                                    for (i = 0; i < N; i++) {
                                        if (Vec3d.smul(nrm, normals[i]) < 0.999) {
                                            isOk = false;
                                            break;
                                        }
                                    }
                                    // Leaves the i3 loop; the check after it leaves the pair loop,
                                    // so the first passing triple wins.
                                    if (isOk) break;
                                }
                            }
                        }
                    }
                    if (isOk) break;
                }
            }
            if (isOk) {
                nrm.norm();
                return nrm;
            } else return null;
        }
        return null;
    }

    /**
     * Returns (a−d)·((b−d)×(c−d)), six times the signed volume of the tetrahedron, zero when
     * coplanar. E.g. a=(1,0,0), b=(0,1,0), c=(0,0,0), d=(0,0,1) gives −1.
     */
    public static final double orient3dfast(Vec pa, Vec pb, Vec pc, Vec pd) {
        double adx, ady, adz, bdx, bdy, bdz, cdx, cdy, cdz;
        double bdxcdy, cdxbdy, cdxady, adxcdy, adxbdy, bdxady;

        adx = pa.x() - pd.x();
        bdx = pb.x() - pd.x();
        cdx = pc.x() - pd.x();
        ady = pa.y() - pd.y();
        bdy = pb.y() - pd.y();
        cdy = pc.y() - pd.y();
        adz = pa.z() - pd.z();
        bdz = pb.z() - pd.z();
        cdz = pc.z() - pd.z();

        bdxcdy = bdx * cdy;
        cdxbdy = cdx * bdy;

        cdxady = cdx * ady;
        adxcdy = adx * cdy;

        adxbdy = adx * bdy;
        bdxady = bdx * ady;

        return adz * (bdxcdy - cdxbdy)
                + bdz * (cdxady - adxcdy)
                + cdz * (adxbdy - bdxady);
    }

    /**
     * Root mean square of all pairwise distances: sums squared distances over size·(size−1)/2
     * pairs. E.g. (0,0,0), (3,0,0), (0,4,0) gives sqrt(50/3) ≈ 4.08. With size < 2 it is 0.0/0,
     * i.e. NaN.
     */
    public final static double calc_fan_size(Vec[] pnts, int size) {
        double fsize = 0;

        int i, j;

        for (i = 0; i < size - 1; i++)
            for (j = i + 1; j < size; j++) fsize += vec2Len(pnts[i], pnts[j]);
        return Math.sqrt(fsize / (size * (size - 1) / 2));
    }

    /**
     * Squared distance, same as lenghtSq.
     */
    public final static double vec2Len(Vec a, Vec b) {
        double xx = a.x() - b.x();
        double yy = a.y() - b.y();
        double zz = a.z() - b.z();
        return (xx * xx + yy * yy + zz * zz);
    }
}
