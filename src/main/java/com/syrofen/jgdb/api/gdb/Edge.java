/*
 * Mesh item for an edge. It gives access to its vertices and adjacent triangles, tests for
 * boundary, surface and rib (with or without an angle), and reports its length, squared or plain,
 * and its garbage state.
 */
package com.syrofen.jgdb.api.gdb;

import java.util.Enumeration;

public interface Edge extends MeshItem
{
    public static final int ED_FORWARD = 1;
    public static final int ED_BACKWARD = 2;
    
    public Vertex getVertex (int dir);
    public int getVertexIndex (Vertex v);
    public Vertex getAnotherVertex (Vertex v);
    public int getDirection (Triangle t);
    
    public boolean isBoundary ();
    public boolean isSurface ();
    public boolean isRib (double angle);
    public boolean isRib ();
    
    public double lengthSq ();
    public double length ();
    
    public int triangleCount ();
    public Enumeration triangleFirst ();
    public boolean isGarbage ();
}
