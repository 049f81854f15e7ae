package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Vector;

/**
 * Triangle slots are kept dense: each triangle's user data is its row in the int array.
 */
public class TriangleIndexIntVectorManager extends vector4intSolid {

    /**
     * User for register on Mesh updates.
     */
    private final User m_user;

    /**
     * vector of triangles.
     */
    private final Vector m_triangles;

    public TriangleIndexIntVectorManager(User user)
    {
        m_triangles = new Vector();
        m_user = user;
    }

    /**
     * Add triangle into vector image.
     * @param triangle triangle for adding
     */
    public final void triangleAdded(Triangle triangle)
    {
        // get three vertex of triangle
        final Vertex v0 = triangle.getVertex(0);
        final Vertex v1 = triangle.getVertex(1);
        final Vertex v2 = triangle.getVertex(2);

        // get indexes of vertexies
        final int vi[] = new int[4];
        // Throws if a vertex was never added to the vertex manager under the same user.
        vi[0] = ((Integer)(v0.userData(m_user))).intValue();
        vi[1] = ((Integer)(v1.userData(m_user))).intValue();
        vi[2] = ((Integer)(v2.userData(m_user))).intValue();

        final int index = pushBackSolid(vi);
        triangle.setUserData(m_user, new Integer(index));
        m_triangles.add(triangle);
    }

    /**
     * Remove triangle from vector image.
     * @param triengle triangle for removing
     */
    public final void triangleRemoved(Triangle triengle)
    {
        Object o = triengle.userData(m_user);
        // Triangles without a slot are ignored, so repeated removal is harmless.
        if (o == null)
            return;
        final int indx = ((Integer)o).intValue();

        // The last row is moved into the removed slot; e.g. removing row 2 of 5 moves row 4 to 2
        // and returns 4.
        final int old = removeSolid(indx);
        final Triangle vOl = (Triangle)m_triangles.elementAt(old);
        // The moved triangle's stored index is updated before the removed one is cleared, so
        // removing the last row still ends with null.
        vOl.setUserData(m_user, new Integer(indx));
        triengle.setUserData(m_user, null);
        m_triangles.setElementAt(vOl, indx);
        m_triangles.remove(old);

    }

}
