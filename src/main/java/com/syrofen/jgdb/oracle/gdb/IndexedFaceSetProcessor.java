/*
 * Builds a new mesh from indexed points and triangles. startProcess creates the mesh and a vertex
 * table of ps slots, processPoint stores a new vertex at its index, and processTriangle joins
 * three stored vertices, so points must be processed before any triangle that uses them.
 * finishProcess hands back the mesh and clears all state. The export calls only hold a mesh for
 * the count queries.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3d;

public final class IndexedFaceSetProcessor
{
  private Database m_database;
  /**
   * Slot i holds the vertex made for point index i; an index outside 0..ps-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  private Vertex [] m_vertexHeap = null;
  private int m_heapSize = 0;
  private Mesh m_mesh = null;
  
  public final void startProcess(Database db, int ps)
  {
    m_database = db;
    m_heapSize = ps;
    m_vertexHeap = new Vertex[ps];
    m_mesh = m_database.newMesh();
  }
  
  /**
   * After this a new startProcess is needed before points or triangles can be processed again.
   */
  public final Mesh finishProcess()
  {
    m_heapSize = 0;
    m_vertexHeap = null;
    m_database = null;
    Mesh ret = m_mesh;
    m_mesh = null;
    return ret;
  }
  
  /**
   * Scratch objects reused on every call.
   */
  private final Vec3d position = new Vec3d();
  private final Vertex [] triangle = new Vertex[3];
  
  public final void processPoint(int index, double x,double y,double z)
  {
    position.x = x;
    position.y = y;
    position.z = z;
    Point p = m_database.newPoint(position);
    m_vertexHeap[index] = m_mesh.newVertex(p);
  }
  
  public final void processTriangle(int p0, int p1, int p2)
  {
    triangle[0] = m_vertexHeap[p0];
    triangle[1] = m_vertexHeap[p1];
    triangle[2] = m_vertexHeap[p2];
    m_mesh.newTriangle(triangle);
  }
  
  public final void startExportProcess(Mesh mesh)
  {
    m_mesh = mesh;
  }
  
  public final int getVertexCount()
  { return m_mesh.vertexCount(); }
  
  public final int getTriangleCount()
  { return m_mesh.triangleCount(); }
  
  public final float [] getVertexArray()
  { 
    return null;
  }
  
  public final int [] getIndexArray()
  {
    return null;
  }
      
  public final void finishExportProcess(Mesh mesh)
  {
    m_mesh = null;
  }
}
