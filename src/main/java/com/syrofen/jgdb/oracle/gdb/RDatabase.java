/*
 * Implements Database with RMesh and RPoint objects. Meshes are tracked in a Loop that addMe and
 * removeMe update, and meshCount and meshFirst read it. Points are not tracked: their addMe and
 * removeMe do nothing, pointCount returns 0 and pointFirst returns null.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.MeshClient;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.oracle.util.math.Vec3dF;
import com.syrofen.jgdb.oracle.util.storage.Loop;

import java.util.Enumeration;

/**
 * Implementation of Database
 */
public class RDatabase extends Database
{
    public Mesh newMesh()
    {
        return new RMesh(this);
    }

    /**
     * Clients are notified before clear, so a client such as IDManager can still walk the mesh's
     * vertices while it detaches; the mesh is then dropped from the loop. The mesh must be an
     * RMesh.
     */
    public void deleteMesh(Mesh mesh)
    {
        ((RMesh)mesh).notify(null, MeshClient.MESH_DELETED); // mesh deleted
        ((RMesh)mesh).clear();
        removeMe((RMesh)mesh);
    }

    public int meshCount()
    { return m_meshesLoop.getSize(); }

    public Enumeration meshFirst()
    { return m_meshesLoop.getFirst(); }

    public Point newPoint(Vec xyz)
    { return new RPoint(this, xyz); }

    public Point newPoint(double [] xyz)
    { return new RPoint(this, new Vec3dF(xyz[0], xyz[1], xyz[2])); }

    public void deletePoint(Point point)
    { ((RPoint)point).deleteThis(); }

    public int pointCount()
    { return 0; }

    public Enumeration pointFirst()
    { return null; }

    public final Mesh clone(Mesh mesh)
    {
        Mesh cmesh = newMesh();
        cmesh.copyFrom(mesh);
        return cmesh;
    }


    protected void addMe(RMesh mesh)
    { m_meshesLoop.addElement(mesh); }

    protected void addMe(RPoint p)
    { }

    protected void removeMe(RPoint p)
    { }

    protected void removeMe(RMesh m)
    { m_meshesLoop.removeElement(m); }

    private final Loop m_meshesLoop = new Loop();
}
