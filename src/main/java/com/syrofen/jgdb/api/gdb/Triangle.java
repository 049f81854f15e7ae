/*
 * Triangle item of a mesh: its vertices and edges by index, each edge's direction, its own normal
 * with an area flag, and three texture-coordinate indices.
 */
package com.syrofen.jgdb.api.gdb;

public interface Triangle extends MeshItem{
    /* Navigation */
    public Vertex getVertex(int dir);
    public int getVertexIndex(Vertex v);
    public Edge getEdge(int dir);
    public int getEdgeIndex(Edge e);
    public int getEdgeDirection(int dir);
    
    public Vec ownNormal (boolean area);
    public Vec ownNormal ();
    
    public void setTexCoords (int texCoord1, int texCoord2, int texCoord3);
    public int[] getTexCoords ();
}
