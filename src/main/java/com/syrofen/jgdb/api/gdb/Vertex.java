/*
 * Vertex item of a mesh. It holds the Point that gives its position, enumerates its edges and
 * triangles, reports its garbage state, and stores per-vertex texture coordinate, normal and color
 * arrays.
 */
package com.syrofen.jgdb.api.gdb;

import java.util.Enumeration;

public interface Vertex extends MeshItem{
    /* Point containing position */
    public void setPoint(Point p);
    public Point getPoint();
    
    /* Enumerators */
    public int edgeCount();
    public Enumeration edgeFirst();
    public int triangleCount();
    public Enumeration triangleFirst();
    public boolean isGarbage ();
    
    public void setTexCoord (float[] texCoord);
    public float[] getTexCoord ();
    
    public void setNormal (float[] normal);
    public float[] getNormal ();
    
    public void setColor (float[] color);
    public float[] getColor ();
}
