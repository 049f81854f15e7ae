/*
 * Finds the triangle of a mesh that a ray hits first, with its distance, normal and barycentric
 * weights. PickShape can be called for several meshes in turn: the best hit lives in the inherited
 * m_pickedObject and m_pickedMesh and carries over between calls until reset. Side tests for each
 * vertex are cached through m_vhelper, which is reset for the mesh at the start of PickShape and
 * cleared at its end, so vertices shared by neighbouring triangles are classified once. getMembers
 * reads the result afterwards.
 */
package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;

public class TrianglePicker extends Picker
{
    /**
     * Holds one flag set per vertex for the mesh being scanned: bit 2 says the upDist side is
     * known and bit 1 holds it, while bits 8 and 4 do the same for riDist.
     */
    protected InfoVertexHelper m_vhelper = new InfoVertexHelper();

    public double m_pickedDistance;
    public double[] m_pickedNormal;
    public double[] m_pickedUVW;

    public TrianglePicker()
    {
        super();
        // -1 marks that no distance exists yet; it is only compared once m_pickedObject is set.
        m_pickedDistance = -1d;
    }

    /**
     * Triangle hits need no beam width, so the value is ignored.
     */
    public final void setBeam(double beam)
    {
        // nothing
    }

    public final double[] getMembers()
    {
        // The order is distance, three weights, then three normal components; after reset, or
        // before any hit, m_pickedUVW and m_pickedNormal are null and this throws
        // NullPointerException.
        return new double[] { m_pickedDistance, m_pickedUVW[0], m_pickedUVW[1], m_pickedUVW[2], m_pickedNormal[0],
                    m_pickedNormal[1], m_pickedNormal[2] };
    }

    public final void reset()
    {
        super.reset();
        m_pickedNormal = null;
        m_pickedUVW = null;
    }

    public final void PickShape( Mesh shape, double ox, double oy, double oz, double dx, double dy, double dz )
    {
        Picker.RayEx ray = new Picker.RayEx( doubleMath.new3( ox, oy, oz ), doubleMath.new3( dx, dy, dz ) );

        m_vhelper.reset( shape );

        boolean solid = shape.getOneSided();

        int nItems = shape.triangleCount();
        for ( Enumeration tIt = shape.triangleFirst(); nItems-- > 0; )
        {
            Triangle triangle = (Triangle) tIt.nextElement();

            double[] n = triangle.ownNormal().get();

            // Positive when the ray runs along the normal, so it meets the face from behind;
            // one-sided meshes skip such faces.
            boolean backSide = doubleMath.smul3( ray.dir, n ) > 0;

            if ( backSide && solid ) continue;

            Integer[] flags = new Integer[] { m_vhelper.getflag( triangle.getVertex( 0 ) ),
                        m_vhelper.getflag( triangle.getVertex( 1 ) ), m_vhelper.getflag( triangle.getVertex( 2 ) ), };
            double[][] p = new double[][] { triangle.getVertex( 0 ).getPoint().position().get(),
                        triangle.getVertex( 1 ).getPoint().position().get(),
                        triangle.getVertex( 2 ).getPoint().position().get(), };

            int ps = 0;
            int k;
            for ( k = 0; k < 3; )
            {
                int s;

                // Bit 1 is set when upDist is at most 0; the loop stops at the first vertex whose
                // side differs from vertex 0.
                if ( ( flags[k] & 2 ) == 0 )
                {
                    double dd = ray.upDist( p[k] );
                    s = ( dd > 0 ? 0 : 1 );
                    flags[k] |= s | 2;
                }
                else s = flags[k] & 1;
                if ( k == 0 )
                {
                    ps = s;
                    ++k;
                }
                else if ( ps == s ) ++k;
                else break;
            }
            // All three vertices give the same upDist side, so the triangle is skipped, but its
            // flags are still stored for neighbours.
            if ( k == 3 )
            {
                m_vhelper.setflag( triangle.getVertex( 0 ), flags[0] );
                m_vhelper.setflag( triangle.getVertex( 1 ), flags[1] );
                m_vhelper.setflag( triangle.getVertex( 2 ), flags[2] );
                continue;
            }
            for ( k = 0; k < 3; ++k )
            {
                int s;

                // Same test with riDist, cached in bits 4 and 8.
                if ( ( flags[k] & 8 ) == 0 )
                {
                    double dd = ray.riDist( p[k] );
                    s = ( dd > 0 ? 0 : 4 );
                    flags[k] |= s | 8;
                }
                else s = flags[k] & 4;
                if ( k == 0 ) ps = s;
                else if ( ps != s ) break;
            }
            m_vhelper.setflag( triangle.getVertex( 0 ), flags[0] );
            m_vhelper.setflag( triangle.getVertex( 1 ), flags[1] );
            m_vhelper.setflag( triangle.getVertex( 2 ), flags[2] );
            if ( k == 3 ) continue;

            double uvw[] = doubleMath.new3( 0d, 0d, 0d );

            // Signed volumes of the direction with each edge seen from the origin: l steps 1, 2,
            // 0, so the edges are (0,1), (1,2), (2,0), and 3 & ~(k|l) picks the opposite vertex 2,
            // 0, 1. A positive volume, after the back-face flip, means the ray passes outside that
            // edge.
            for ( k = 0; k < 3; ++k )
            {
                final int l = 3 & 1 << k;
                double[] a = doubleMath.sub3( p[k], ray.org );
                double[] b = doubleMath.sub3( p[l], ray.org );
                double[] m = doubleMath.vmul3( a, b );
                double d = doubleMath.smul3( ray.dir, m );
                if ( backSide ) d = -d;
                if ( d > 0d ) break;
                uvw[3 & ~( k | l )] = d;
            }
            if ( k != 3 ) continue;

            double[] pray = doubleMath.sub3( p[0], ray.org );
            // Ray parameter at the triangle's plane, measured in units of the direction's length.
            double d = doubleMath.smul3( pray, n ) / doubleMath.smul3( ray.dir, n );

            // Hits behind the ray origin are ignored; only a strictly nearer hit replaces the
            // current one.
            if ( d < 0 ) continue;
            if ( m_pickedObject != null && m_pickedDistance <= d ) continue;

            m_pickedObject = triangle;
            m_pickedMesh = shape;
            m_pickedDistance = d;
            m_pickedNormal = n;
            // All volumes are at most 0, so dividing by their sum gives weights that add up to 1;
            // for example, -1, -1, -2 give 0.25, 0.25, 0.5.
            doubleMath.div3( uvw, uvw[0] + uvw[1] + uvw[2] );
            m_pickedUVW = uvw;
        }

        m_vhelper.clear();
    }
}
