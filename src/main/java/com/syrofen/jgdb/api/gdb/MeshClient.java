/*
 * Base for mesh change listeners. Subclasses implement meshNotify, which receives the mesh, the
 * affected item and one of the event codes 1 to 7 declared here. registerClient and
 * unregisterClient only pass this object on to the mesh.
 */
package com.syrofen.jgdb.api.gdb;

public abstract class MeshClient{
    public static final int MESH_CREATED = 1;
    public static final int MESH_DELETED = 2;
    public static final int ITEM_CREATED = 3;
    public static final int ITEM_DELETED = 4;
    public static final int TOPOLOGY_CHANGED = 5;
    public static final int GEOMETRY_CHANGED = 6;
    public static final int SELECTION_CHANGED = 7;
    public abstract void meshNotify(Mesh mesh, MeshItem item, int event);
    public void registerClient(Mesh mesh)
    {
        mesh.registerClient (this);
    }
    public void unregisterClient(Mesh mesh)
    {
        mesh.unregisterClient (this);
    }
}
