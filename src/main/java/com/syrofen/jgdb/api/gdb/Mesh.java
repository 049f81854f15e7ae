/*
 * Editable triangle mesh that belongs to a Database. It creates and removes vertices and
 * triangles, performs local edits such as collapsing, flipping and dividing edges and dividing
 * triangles, and walks its items through counts and Enumerations. It also hands out User keys for
 * per-item data, holds an Appearance, applies a transform, and stores rendering flags, a list of
 * texture coordinates and registered MeshClient listeners.
 */
package com.syrofen.jgdb.api.gdb;

import java.util.Enumeration;

public interface Mesh{
    public Database database();
    
    public Vertex newVertex(Point p);
    public boolean enableVertex(Vertex v1);
    public void removeVertex(Vertex v);
    /**
     * The corners of a new triangle are passed as an array of vertices.
     */
    public Triangle newTriangle(Vertex v1[]);
    public void removeTriangle(Triangle t);

    public void collapseEdge (Edge e, Vertex v1);
    public Edge flipEdge (Edge e);
    public void replaceVertex (Vertex v1, Vertex v2);
    public boolean divideTriangle (Triangle t, Vertex v1);
    public boolean divideEdge (Edge e, Vertex v1);
    public void copyFrom (Mesh m1);
    
    /* Iterators */
    public int vertexCount ();
    public Enumeration vertexFirst();
    public int edgeCount();
    public Enumeration edgeFirst();
    public int triangleCount ();
    public Enumeration triangleFirst();
    
    /**
     * The returned User is the key that MeshItem.setUserData and userData take; it is given back
     * through unregisterUser.
     */
    public User registerUser();
    public void unregisterUser(User u);
    
    public Appearance createAppearance();
    public Appearance getApperance();
    public void setApperance(Appearance a);
    
    public void applyTransform(double[] transform);

    public void setSelected(boolean val);
    public boolean getSelected();
    
    public void setCreaseAngle (final double angle);
    public double getCreaseAngle ();
    public void setOneSided(final boolean oneSided);
    public boolean getOneSided();
    public void setCCW(final boolean ccw);
    public boolean getCCW();
    public void setTexCoordPresent(final boolean texCoord);
    public boolean getTexCoordPresent();
    public void setNormalPresent(final boolean normal);
    public boolean getNormalPresent();
    public void setColorPresent(final boolean color);
    public boolean getColorPresent();
    public void setNormalPerVertex(final boolean normalPerVertex);
    public boolean getNormalPerVertex();
    public void setColorPerVertex(final boolean colorPerVertex);
    public boolean getColorPerVertex();
    
    /* Manage clients */
    public void registerClient(MeshClient client);
    public void unregisterClient(MeshClient client);
    
    /**
     * Texture coordinates are added as u, v pairs and read back by index.
     */
    public int getTexCoordSize();
    public void addTexCoord(float u, float v);
    public float[] getTexCoord(int i);
}
