/*
 * Mirrors a mesh into two flat arrays: three floats of position per vertex, and four ints per
 * triangle made of three vertex indices and a -1. The constructor registers a user on the mesh and
 * copies vertices before triangles, because each triangle entry is built from the index its
 * vertices were given as user data under that user. meshNotify leaves both arrays unchanged, and
 * clear ends the registration.
 */
package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.MeshClient;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;

public class AllMeshArrayManager extends MeshClient {

    /**
     * Mesh for MeshClient.
     */
    private final Mesh m_mesh;

    /**
     * User for register on Mesh updates.
     */
    private final User m_user;

    /**
     * vector of triangles.
     */
    private final TriangleIndexIntVectorManager m_triangleManager;

    /**
     * vector of vertices.
     */
    private final VertexPosFloatVectorManager m_vertexManager;

    public AllMeshArrayManager(Mesh mesh)
    {
        m_mesh = mesh;
        m_user = mesh.registerUser();
        m_triangleManager = new TriangleIndexIntVectorManager(m_user);
        m_vertexManager = new VertexPosFloatVectorManager(m_user);

        // add vertex on creation
        int vCount = m_mesh.vertexCount();
        Enumeration eVert = m_mesh.vertexFirst();
        // The count drives the loop, so nextElement is called exactly vertexCount times and
        // hasMoreElements is never consulted.
        while (vCount-- > 0) {
            Vertex v = (Vertex)eVert.nextElement();
            m_vertexManager.vertexAdded(v);
        }

        // add triangle on creation
        int tCount = m_mesh.triangleCount();
        eVert = m_mesh.triangleFirst();
        while (tCount-- > 0) {
            Triangle v = (Triangle)eVert.nextElement();
            m_triangleManager.triangleAdded(v);
        }

    }

    public void clear()
    {
        // Only the registration ends; the arrays held by the two managers are not emptied.
        m_mesh.unregisterUser(m_user);
    }

    @Override
    public void meshNotify(Mesh sender, MeshItem item, int code)
    {

        // item changes are not mirrored into the arrays
        switch(code) {
            case ITEM_CREATED:
                item.type();
                return;
            case ITEM_DELETED:
                item.type();
                return;
            default:
                break;
        }

    }
    public final float[] getVertArray()
    {
        // Vertex i, the index a triangle stores, starts at offset 3*i.
        return m_vertexManager.getBase();
    }

    public final int[] getCoordIndexArray()
    {
        // Triangle t occupies offsets 4*t to 4*t+3: three vertex indices and a closing -1.
        return m_triangleManager.getBase();
    }


}
