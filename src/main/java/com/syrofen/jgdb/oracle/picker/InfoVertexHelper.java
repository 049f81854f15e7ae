/*
 * Attaches an integer flag to every vertex of one mesh through a user slot registered on it. reset
 * registers the slot and sets each flag to 0, getflag and setflag read and write it, and clear
 * unregisters the slot, so reset must come before the others.
 */
package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Enumeration;

/**
 * Helper keeping an integer flag per mesh vertex.
 */
public class InfoVertexHelper {
    private Mesh m_mesh = null;
    private User m_user = null;

    public final void reset(Mesh mesh) {
        m_mesh = mesh;
        m_user = m_mesh.registerUser();
        int nItems = m_mesh.vertexCount();
        Enumeration<Vertex> vIt = m_mesh.vertexFirst();
        while (nItems-- > 0) {
            Vertex v = vIt.nextElement();
            v.setUserData(m_user, 0);
        }
    }

    public final void clear() {
        m_mesh.unregisterUser(m_user);
    }

    public final Integer getflag(Vertex v) {
        return (Integer) v.userData(m_user);
    }

    public final void setflag(Vertex v, Integer i) {
        v.setUserData(m_user, i);
    }
}
