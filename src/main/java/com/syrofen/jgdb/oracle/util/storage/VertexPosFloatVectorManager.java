package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Vector;

/**
 * Vertex slots are kept dense: each vertex's user data is its row in the float array.
 */
public class VertexPosFloatVectorManager extends vector3floatSolid {

    private final User m_user;

    /**
     * Table vor staying vertexies elements.
     */
    private final Vector m_vertexies;

    public VertexPosFloatVectorManager(User user)
    {
        m_vertexies = new Vector();
        m_user = user;
    }

    /**
     * Add vertex to to vector image.
     * @param v vertex for appending
     */
    public final void vertexAdded(Vertex v)
    {
        // get position of this vertex
        final double p[] = (v.getPoint()).position().get();

        // Positions are narrowed from double to float.
        final float pos[] = {(float)p[0], (float)p[1], (float)p[2]};

        final int index = pushBackSolid(pos);

        v.setUserData(m_user, new Integer(index));
        m_vertexies.add(v);
    }

    /**
     * Remove vertex from to vector image.
     * @param v vertex for removing
     */
    public final void vertexRemoved(Vertex v)
    {
        final Object o = v.userData(m_user);
        if (o == null)
            return;

        final int indx = ((Integer)o).intValue();

        // Swap-with-last removal; vertex indices held in triangle rows are not rewritten, so they
        // can point at the moved vertex.
        final int old = removeSolid(indx);
        final Vertex vOl = (Vertex)m_vertexies.elementAt(old);

        vOl.setUserData(m_user, new Integer(indx));

        v.setUserData(m_user, null);

        m_vertexies.setElementAt(vOl, indx);
        m_vertexies.remove(old);

    }

}
