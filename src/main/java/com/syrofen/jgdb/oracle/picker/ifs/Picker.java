/*
 * Static picking over a Geometry's flat index and coordinate arrays. TrianglePicker casts a ray
 * and returns the distance to the nearest triangle hit, or -1, using cached vertex side tests and
 * edge volumes. pick decides whether a geometry falls within a screen rectangle: it projects the
 * bounding box for a quick reject or accept, then tests points, then triangles and their edges.
 * pick stores the rectangle and matrix in static fields that checkEdge reads, so those helpers
 * work only inside a pick call.
 */
package com.syrofen.jgdb.oracle.picker.ifs;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

public class Picker
{
    /**
     * Re-exposes the parent package's ray class so the static code here can build rays.
     */
    public static class RayEx extends com.syrofen.jgdb.oracle.picker.Picker.RayEx
    {
        public RayEx( double[] o, double[] d ) {
            super( o, d );
        }
    }

    public static final float TrianglePicker( Geometry geometry, double ox, double oy, double oz, double dx, double dy,
                double dz )
    {
        InfoVertexHelper m_vhelper = new InfoVertexHelper();
        double m_pickedDistance = -1d;
        int m_pickedTriangle = -1;

        RayEx ray = new RayEx( doubleMath.new3( ox, oy, oz ), doubleMath.new3( dx, dy, dz ) );

        boolean solid = geometry.getOneSided();

        // Three consecutive indices form a triangle; index i selects coordinates 3i, 3i+1, 3i+2.
        int nItems = geometry.getIndexArraySize() / 3;
        int[] tIt = geometry.getIndexArray();
        float[] pnts = geometry.getCoordArray();

        m_vhelper.reset( geometry.getPointsCount() );
        for ( int i = 0; i < nItems; i++ )
        {
            double[][] p = new double[][] {
                    { pnts[tIt[i * 3 + 0] * 3 + 0], pnts[tIt[i * 3 + 0] * 3 + 1], pnts[tIt[i * 3 + 0] * 3 + 2] },
                    { pnts[tIt[i * 3 + 1] * 3 + 0], pnts[tIt[i * 3 + 1] * 3 + 1], pnts[tIt[i * 3 + 1] * 3 + 2] },
                    { pnts[tIt[i * 3 + 2] * 3 + 0], pnts[tIt[i * 3 + 2] * 3 + 1], pnts[tIt[i * 3 + 2] * 3 + 2] }, };

            double[] a = doubleMath.sub3( p[0], p[1] );
            double[] b = doubleMath.sub3( p[0], p[2] );
            // (p0-p1)×(p0-p2) equals (p1-p0)×(p2-p0), so the normal follows counterclockwise
            // winding; it is not normalized, and its scale cancels in the distance ratio below.
            double[] n = doubleMath.vmul3( a, b );

            boolean backSide = doubleMath.smul3( ray.dir, n ) > 0;

            if ( backSide && solid ) continue;

            // Bits 2 and 1 record that upDist is known and at most 0, and bits 8 and 4 do the same
            // for riDist; for example, 11 means both are known, upDist at most 0 and riDist
            // positive.
            int[] flags = new int[] { m_vhelper.getflag( tIt[i * 3 + 0] ), m_vhelper.getflag( tIt[i * 3 + 1] ),
                        m_vhelper.getflag( tIt[i * 3 + 2] ), };

            int ps = 0;
            int k;
            for ( k = 0; k < 3; )
            {
                int s;

                if ( ( flags[k] & 2 ) == 0 )
                {
                    double dd = ray.upDist( p[k] );
                    s = ( dd > 0 ? 0 : 1 );
                    flags[k] |= s | 2;
                } else s = flags[k] & 1;
                if ( k == 0 )
                {
                    ps = s;
                    k++;
                } else if ( ps == s ) k++;
                else break;
            }

            // Every vertex is on one upDist side, so the triangle is skipped after its flags are
            // saved.
            if ( k == 3 )
            {
                m_vhelper.setflag( tIt[i * 3 + 0], flags[0] );
                m_vhelper.setflag( tIt[i * 3 + 1], flags[1] );
                m_vhelper.setflag( tIt[i * 3 + 2], flags[2] );

                continue;
            }
            for ( k = 0; k < 3; k++ )
            {
                int s;

                if ( ( flags[k] & 8 ) == 0 )
                {
                    double dd = ray.riDist( p[k] );
                    s = ( dd > 0 ? 0 : 4 );
                    flags[k] |= s | 8;
                } else s = flags[k] & 4;
                if ( k == 0 ) ps = s;
                else if ( ps != s ) break;
            }

            m_vhelper.setflag( tIt[i * 3 + 0], flags[0] );
            m_vhelper.setflag( tIt[i * 3 + 1], flags[1] );
            m_vhelper.setflag( tIt[i * 3 + 2], flags[2] );

            if ( k == 3 ) continue;

            double uvw[] = doubleMath.new3( 0d, 0d, 0d );

            // Edge volumes as in the mesh picker: l runs 1, 2, 0, and 3 & ~(k|l) is the opposite
            // vertex 2, 0, 1.
            for ( k = 0; k < 3; ++k )
            {
                final int l = 3 & 1 << k;
                double[] a1 = doubleMath.sub3( p[k], ray.org );
                double[] b1 = doubleMath.sub3( p[l], ray.org );
                double[] m = doubleMath.vmul3( a1, b1 );

                double d = doubleMath.smul3( ray.dir, m );
                if ( backSide ) d = -d;
                if ( d > 0d ) break;
                uvw[3 & ~( k | l )] = d;
            }
            if ( k != 3 ) continue;

            double[] pray = doubleMath.sub3( p[0], ray.org );
            double d = doubleMath.smul3( pray, n ) / doubleMath.smul3( ray.dir, n );

            if ( d < 0 ) continue;
            // m_pickedTriangle only marks that some hit exists.
            if ( m_pickedTriangle != -1 && m_pickedDistance <= d ) continue;

            m_pickedTriangle = i;
            m_pickedDistance = d;
        }
        m_vhelper.clear();

        return (float) m_pickedDistance;
    }

    public final static boolean pick( Geometry geometry, BoundBox bbox, float[] matrixe, float tgx1e, float tgx2e,
                float tgy1e, float tgy2e, int mode )
    {
        // Saved into static fields so that checkEdge can read them.
        tgx1 = tgx1e;
        tgx2 = tgx2e;
        tgy1 = tgy1e;
        tgy2 = tgy2e;
        matrix = matrixe;

        float bbx1 = Float.MAX_VALUE;
        float bbx2 = -Float.MAX_VALUE;
        float bby1 = Float.MAX_VALUE;
        float bby2 = -Float.MAX_VALUE;
        boolean back = false;
        // Bits 0, 1, 2 of i choose max or min for x, y, z: i = 5 takes max x, min y, max z.
        for ( int i = 0; i < 8; ++i )
        {
            float[] vec = new float[] { (float) ( ( i & 0x1 ) > 0 ? bbox.m_bbMax.x : bbox.m_bbMin.x ),
                        (float) ( ( i & 0x2 ) > 0 ? bbox.m_bbMax.y : bbox.m_bbMin.y ),
                        (float) ( ( i & 0x4 ) > 0 ? bbox.m_bbMax.z : bbox.m_bbMin.z ), };
            vec = Pos.multiplyPosVec( matrix, vec );

            // View-space z below 0 is in front of the viewer; only such corners widen the
            // projected extent.
            if ( vec[2] < 0 )
            {
                vec = projection( vec );
                if ( bbx1 > vec[0] ) bbx1 = vec[0];
                if ( bbx2 < vec[0] ) bbx2 = vec[0];
                if ( bby1 > vec[1] ) bby1 = vec[1];
                if ( bby2 < vec[1] ) bby2 = vec[1];
            } else back = true;
        }
        // No corner is in front, so the box lies wholly behind the viewer.
        if ( bbx1 == Float.MAX_VALUE ) return false;

        // if some corner of the box is behind the viewer
        if ( back )
        {
            // Walks the 12 box edges: i is the edge's axis, and j and k choose min or max on the
            // other two axes.
            for ( int i = 0; i < 3; ++i )
                for ( int i1 = ( i + 1 ) % 3, i2 = ( i + 2 ) % 3, j = 0; j < 2; ++j )
                    for ( int k = 0; k < 2; ++k )
                    {
                        float[] vec1 = new float[3];
                        float[] vec2 = new float[3];
                        vec1[i] = (float) bbox.m_bbMin.get()[i];
                        vec2[i] = (float) bbox.m_bbMax.get()[i];
                        vec1[i1] = (float) ( j > 0 ? bbox.m_bbMax : bbox.m_bbMin ).get()[i1];
                        vec1[i2] = (float) ( k > 0 ? bbox.m_bbMax : bbox.m_bbMin ).get()[i2];
                        vec2[i1] = vec1[i1];
                        vec2[i2] = vec1[i2];

                        vec1 = Pos.multiplyPosVec( matrix, vec1 );
                        vec2 = Pos.multiplyPosVec( matrix, vec2 );

                        if ( vec1[2] * vec2[2] < 0 )
                        {
                            // The point where the edge crosses z = 0, by interpolation. Near that
                            // plane -x/z grows without bound with the sign of x, so the extent
                            // opens to infinity on that side.
                            float x = ( vec1[0] * vec2[2] - vec2[0] * vec1[2] ) / ( vec2[2] - vec1[2] );
                            float y = ( vec1[1] * vec2[2] - vec2[1] * vec1[2] ) / ( vec2[2] - vec1[2] );

                            if ( x > 0 ) bbx2 = Float.MAX_VALUE;
                            if ( x < 0 ) bbx1 = -Float.MAX_VALUE;

                            if ( y > 0 ) bby2 = Float.MAX_VALUE;
                            if ( y < 0 ) bby1 = -Float.MAX_VALUE;
                        }
                    }
        }

        // The projected box and the rectangle do not overlap.
        if ( ( bbx1 > tgx2 ) || ( bbx2 < tgx1 ) || ( bby1 > tgy2 ) || ( bby2 < tgy1 ) ) return false;

        // if fully inside box
        if ( ( bbx1 > tgx1 ) && ( bbx2 < tgx2 ) && ( bby1 > tgy1 ) && ( bby2 < tgy2 ) ) return true;

        float[] pnts = geometry.getCoordArray();
        int n = geometry.getPointsCount();

        if ( n == 0 ) return false;

        // if point is inside field
        for ( int i = 0; i < n; i++ )
        {
            double[] vec1 = new double[] { pnts[i * 3 + 0], pnts[i * 3 + 1], pnts[i * 3 + 2], };
            float[] vec2 = new float[] { (float) vec1[0], (float) vec1[1], (float) vec1[2], };
            vec2 = Pos.multiplyPosVec( matrix, vec2 );
            // A point behind the viewer fails mode 1 at once and is skipped otherwise. Mode 0
            // succeeds on the first point strictly inside, while mode 1 needs every point inside.
            if ( vec2[2] >= 0 ) if ( mode == 1 ) return false;
            else continue;
            vec2 = projection( vec2 );
            if ( ( vec2[0] > tgx1 ) && ( vec2[0] < tgx2 ) && ( vec2[1] > tgy1 ) && ( vec2[1] < tgy2 ) )
            {
                if ( mode == 0 ) return true; // terminate by return true
            } else
            {
                if ( mode == 1 ) return false; // terminate by return false
            }
        }

        if ( mode == 1 ) return true; // no check Partly inside

        // Any mode other than 1 gets here; what remains is a triangle edge crossing the
        // rectangle's border, or the rectangle lying within a triangle.
        int[] trns = geometry.getIndexArray();
        n = geometry.getIndexArraySize() / 3;

        for ( int i = 0; i < n; i++ )
        {
            double[][] p = new double[][] {
                    { pnts[trns[i * 3 + 0] * 3 + 0], pnts[trns[i * 3 + 0] * 3 + 1], pnts[trns[i * 3 + 0] * 3 + 2] },
                    { pnts[trns[i * 3 + 1] * 3 + 0], pnts[trns[i * 3 + 1] * 3 + 1], pnts[trns[i * 3 + 1] * 3 + 2] },
                    { pnts[trns[i * 3 + 2] * 3 + 0], pnts[trns[i * 3 + 2] * 3 + 1], pnts[trns[i * 3 + 2] * 3 + 2] }, };
            float[][] vecs1 = new float[3][];
            float[][] vecs2 = new float[3][];
            for ( int j = 0; j < 3; j++ )
            {
                double[] vec = p[j];
                vecs1[j] = new float[] { (float) vec[0], (float) vec[1], (float) vec[2], };
                vecs1[j] = Pos.multiplyPosVec( matrix, vecs1[j] );
                vecs2[j] = projection( vecs1[j] );
            }

            // if face is inside field
            if ( ( vecs1[0][2] < 0 ) || ( vecs1[1][2] < 0 ) || ( vecs1[2][2] < 0 ) )
            {
                // A negative dotPerp means clockwise on screen; swapping vertices 1 and 2 makes
                // the winding counterclockwise for the corner test.
                if ( dotPerp( vecs2[0], vecs2[1], vecs2[2] ) < 0 )
                {
                    float[] t = vecs1[1]; vecs1[1] = vecs1[2]; vecs1[2] = t;
                    t = vecs2[1]; vecs2[1] = vecs2[2]; vecs2[2] = t;
                }

                // If the rectangle lies within the triangle, any of its corners does, so (tgx1,
                // tgy1) is tested. Each edge test is multiplied by the z of the opposite vertex,
                // which changes sign for vertices behind the viewer.
                float[] vec = new float[] { tgx1, tgy1, };
                if ( dotPerp( vecs2[0], vecs2[1], vec ) * vecs1[2][2] < 0 )
                if ( dotPerp( vecs2[1], vecs2[2], vec ) * vecs1[0][2] < 0 )
                if ( dotPerp( vecs2[2], vecs2[0], vec ) * vecs1[1][2] < 0 ) return true;
            }

            // if edge is inside field

            if ( checkEdge( p[0], p[1] ) ) return true;
            if ( checkEdge( p[1], p[2] ) ) return true;
            if ( checkEdge( p[2], p[0] ) ) return true;
        }

        return false;
    }

    /**
     * Perspective divide by -z, since points in front have negative z: (2, 4, -2) maps to (1, 2);
     * z = 0 yields (0, 0).
     */
    private static float[] projection( float[] vec )
    {
        if ( vec[2] == 0 ) return new float[2];
        return new float[] { -vec[0] / vec[2], -vec[1] / vec[2], };
    }

    /**
     * Projects both endpoints, then tests the edge against the rectangle's left and right sides
     * and, with x and y swapped, its bottom and top. An edge wholly behind the viewer never
     * counts.
     */
    private static boolean checkEdge( double[] v0, double[] v1 )
    {
        float[][] vecs1 = new float[2][];
        float[][] vecs2 = new float[2][];
        for ( int j = 0; j < 2; j++ )
        {
            double[] vec = ( j == 0 ) ? v0 : v1;
            vecs1[j] = new float[] { (float) vec[0], (float) vec[1], (float) vec[2], };
            vecs1[j] = Pos.multiplyPosVec( matrix, vecs1[j] );
            vecs2[j] = projection( vecs1[j] );
        }

        if ( ( vecs1[0][2] < 0 ) || ( vecs1[1][2] < 0 ) )
        {
            if ( checkEdge( vecs2[0][0], vecs2[0][1], vecs2[1][0], vecs2[1][1], vecs1[0][2], vecs1[1][2], tgx1, tgy1,
                        tgy2 ) ) return true;
            if ( checkEdge( vecs2[0][0], vecs2[0][1], vecs2[1][0], vecs2[1][1], vecs1[0][2], vecs1[1][2], tgx2, tgy1,
                        tgy2 ) ) return true;
            if ( checkEdge( vecs2[0][1], vecs2[0][0], vecs2[1][1], vecs2[1][0], vecs1[0][2], vecs1[1][2], tgy1, tgx1,
                        tgx2 ) ) return true;
            if ( checkEdge( vecs2[0][1], vecs2[0][0], vecs2[1][1], vecs2[1][0], vecs1[0][2], vecs1[1][2], tgy2, tgx1,
                        tgx2 ) ) return true;
        }
        return false;
    }

    /**
     * Tests whether the projected segment crosses the line x = bx strictly between y and h. An
     * endpoint with z above 0 is behind the viewer, so the visible part runs from the other
     * endpoint away from it, and bx must lie on that side.
     */
    private static boolean checkEdge( float x1, float y1, float x2, float y2, float z1, float z2, float bx, float y,
                float h )
    {
        if ( z1 > 0 )
        {
            if ( ( x1 - x2 ) * ( bx - x2 ) >= 0 ) return false;
        }
        else if ( z2 > 0 )
        {
            if ( ( x2 - x1 ) * ( bx - x1 ) >= 0 ) return false;
        }
        else
        {
            // Both endpoints are in front: they must lie strictly on either side of bx and not
            // both below y or both above h.
            if ( ( x1 - bx ) * ( x2 - bx ) >= 0 ) return false;
            if ( ( y1 < y ) && ( y2 < y ) ) return false;
            if ( ( y1 > h ) && ( y2 > h ) ) return false;
        }

        // Linear interpolation at bx: from (0,0) to (4,2), bx = 1 gives y0 = 0.5.
        float y0 = ( y1 * ( x2 - bx ) + y2 * ( bx - x1 ) ) / ( x2 - x1 );
        return ( y0 > y ) && ( y0 < h );
    }

    /**
     * 2D cross product of b-a and c-a, positive when c lies left of a→b: a=(0,0), b=(1,0), c=(0,1)
     * gives 1.
     */
    private static float dotPerp( float[] a, float[] b, float c[] )
    {
        return ( b[0] - a[0] ) * ( c[1] - a[1] ) - ( b[1] - a[1] ) * ( c[0] - a[0] );
    }

    /**
     * Set at the start of each pick and read by checkEdge; shared by all calls.
     */
    private static float   tgx1;
    private static float   tgx2;
    private static float   tgy1;
    private static float   tgy2;
    private static float[] matrix;
}
