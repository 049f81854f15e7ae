/*
 * Common interface of vertices, edges and triangles: type codes 0 to 2, the owning mesh, deletion,
 * a liveness check, selection, and per-User data slots.
 */
package com.syrofen.jgdb.api.gdb;

public interface MeshItem{
    public static final int TYPE_VERTEX =  0;
    public static final int TYPE_EDGE   =  1;
    public static final int TYPE_TRIANGLE = 2;
    
    public void deleteThis();
    public int type();
    public Mesh mesh();
    
    public void setUserData (User u, Object data);
    public Object userData (User u);
    public void setSelected (boolean value);
    public boolean getSelected();
    
    public boolean live ();
}
