package com.syrofen.jgdb.oracle.util.storage;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.User;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands out 1-based mesh ids, reusing freed slots, and keeps one registered user per mesh.
 */
public class MeshIDManager {

    /**
     * Map for staying array.
     */
    private final Hashtable m_meshesIds;

    /**
     * Map for staying array.
     */
    private final Hashtable m_meshesUsers;

    /**
     * Mesh array.
     */
    private final Vector m_meshes;

    /**
     * Free id for staying array.
     */
    private final IntegerList m_freeIds;

    public MeshIDManager()
    {
        m_meshesIds = new Hashtable();
        m_meshesUsers = new Hashtable();
        m_meshes = new Vector();
        m_freeIds = new IntegerList();
    }

    /**
     * Assign mesh with fixed id in array.
     * @param mesh - mesh for assignments
     * @return id of mesh
     */
    public final int assignMesh(final Mesh mesh)
    {
        int id = -1;
        // A freed slot is reused before the vector grows, so ids stay stable for other meshes.
        final int p = m_freeIds.pop();
        if (p == IntegerList.IntegerList_EVALUE) {
            m_meshes.add(mesh);
            id = m_meshes.size() - 1;
        } else {
            m_meshes.setElementAt(mesh, p);
            id = p;
        }

        if (id != -1) {
            m_meshesIds.put(mesh, new Integer(id));
            final User user = mesh.registerUser();
            m_meshesUsers.put(mesh, user);
        }
        // Internal slots are 0-based; the public id is slot + 1, so the first mesh gets 1.
        return id + 1;

    }

    /**
     * Get Mesh by number id.
     * @param id id for getting
     * @return mest who keeping in mesh manager
     */
    public final Mesh getMesh(int id)
    {
        // Id 0 or below throws; a removed id returns null.
        return (Mesh)m_meshes.elementAt(id - 1);
    }

    /**
     * Get Mesh user by id.
     * @param id id of mesh for getting
     * @return getting mesh user
     */
    public final User getMeshUser(int id)
    {
        final Mesh mesh = (Mesh)m_meshes.elementAt(id - 1);
        return (User)m_meshesUsers.get(mesh);
    }

    /**
     * Get Mesh user by mesh.
     * @param mesh mesh for getting user
     * @return getting mesh user
     */
    public final User getMeshUser(final Mesh mesh)
    {
        return (User)m_meshesUsers.get(mesh);
    }

    /**
     * Get id of mesh by mesh.
     * @param mesh mesh for getting id
     * @return getting id of mesh
     */
    public final int getMeshId(final Mesh mesh)
    {
        final Integer Int = (Integer)(m_meshesIds.get(mesh));
        if (Int == null) {
            return -1;
        }
        // Missing meshes give -1, while valid ids start at 1.
        return Int.intValue() + 1;
    }

    /**
     * Remove mash by id.
     * @param id mesh id for removing
     */
    public final void removeMesh(int id)
    {

        // Returns silently when the slot was already emptied.
        final Mesh mesh = (Mesh)m_meshes.elementAt(id - 1);
        if (mesh == null)
            return;

        m_meshes.setElementAt(null, id - 1);
        // Slot goes onto the free stack for reuse by assignMesh.
        m_freeIds.push(id - 1);

        m_meshesIds.remove(mesh);

        final User user = (User)m_meshesUsers.get(mesh);
        mesh.unregisterUser(user);
        m_meshesUsers.remove(mesh);

    }

    /**
     * Change mesh in fixed position.
     * @param handle position of changing mesh
     * @param mesh mesh for replacement
     */
    public final void changeMesh(int handle, Mesh mesh)
    {

        // free entry if mesh creation change
        m_freeIds.remove(handle - 1);

        final User user = mesh.registerUser();
        m_meshesUsers.put(mesh, user);

        m_meshes.setElementAt(mesh, handle - 1);
        m_meshesIds.put(mesh, new Integer(handle - 1));
    }

}
