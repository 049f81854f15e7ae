/*
 * Picks the mesh vertex nearest along a ray within a cone whose half-angle is set by setBeam.
 * pickDraft first decides, from the current best distance or -1, whether the mesh is worth
 * scanning; the best vertex persists across calls until reset.
 */
package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;

public class VertexPicker extends Picker
{
    protected double    m_dBeam;
    protected double    m_fBeamCosSq;

    public double       m_fDistance;

    public final double[] getMembers()
    {
        return null;
    }

    public final void setBeam( double beam )
    {
        m_dBeam = beam;
        double c = Math.cos( m_dBeam );
        m_fBeamCosSq = c * c;
    }

    public final void reset()
    {
        super.reset();
        // With the cosine squared at 0 the cone test accepts every vertex in front, so setBeam
        // must follow reset.
        m_dBeam = m_fBeamCosSq = m_fDistance = 0d;
    }

    public final void PickShape( Mesh shape, double ox, double oy, double oz, double dx, double dy, double dz )
    {
        Picker.RayEx ray = new Picker.RayEx( doubleMath.new3( ox, oy, oz ), doubleMath.new3( dx, dy, dz ) );

        if ( pickDraft( shape, ray, m_pickedObject != null ? m_fDistance : -1d, m_dBeam ) )
        {
            int nItems = shape.vertexCount();
            for ( Enumeration vIt = shape.vertexFirst(); nItems-- > 0; )
            {
                Vertex v = (Vertex) vIt.nextElement();
                double[] a = doubleMath.sub3( v.getPoint().position().get(), ray.org );
                // Projection of the vertex offset on the direction; a later vertex at an equal
                // distance replaces an earlier one.
                double d = doubleMath.smul3( a, ray.dir );

                if ( d < 0 ) continue;
                if ( m_pickedObject != null && d > m_fDistance ) continue;
                // Cone test without square roots: for a unit direction d = |a|cosθ, so a vertex is
                // kept when cos²θ ≥ cos²(beam); a beam of 0.1 gives 0.990.
                if ( ( d * d ) < m_fBeamCosSq * doubleMath.modsq3( a ) ) continue;

                m_pickedMesh = shape;
                m_pickedObject = v;
                m_fDistance = d;
            }
        }
    }
}
