package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.MeshClient;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.storage.MeshIDManager;
import com.syrofen.jgdb.oracle.util.storage.ObjectManager;
import com.syrofen.jgdb.oracle.visible.VisibilityChecker;

import java.util.Enumeration;

/**
 * Class IDManager.<br>
 * Assignes IDs to all meshes and their vertecies.
 *
 */

public class IDManager extends MeshClient
{
  /**
   * Primary constructor.
   *
   */
  public IDManager()
  {
    super();
    m_meshes = new MeshIDManager();
    m_vertecies = new ObjectManager();
  }

  /**
   * The method attaches the Mesh to this IDManager.
   *
   * @param m - the Mesh to be attached.
   * @return the attached mesh's handle, or 0 if it could not be assigned.
   */
  public final int attachMesh(Mesh m)
  {
    int meshId;
    
    meshId = m_meshes.assignMesh(m);
    if (meshId == 0) return 0;
    
    enable(meshId);
    return meshId;
  }


  /**
   * Deassignes the mesh from the IDManager.
   *
   * @param meshId - the mesh's handle. 
   */
   public final void deattachMesh(int meshId)
   {
    disable(meshId);
    
    m_meshes.removeMesh(meshId);
  }


  private final void addVert(MeshItem v, User u)
  {
    m_vertecies.addObject(v, u);
  }

  
  private final void remVert(MeshItem v, User u)
  {
    m_vertecies.removeObject(v, u);
  }

  
  /**
   * The method enables the mesh's traversing.
   * 
   * @param meshId - mesh's handle.
   */
  public final void enable(int meshId)
  {
    Mesh mesh;
    User user;
    int enumC;
    Enumeration en;
    
    mesh = m_meshes.getMesh(meshId);
    if (mesh == null) return;
    
    user = m_meshes.getMeshUser(meshId);
    if (user == null) return;
    
    enumC = mesh.vertexCount();
    en = mesh.vertexFirst();
    while (enumC-- > 0)
      addVert((MeshItem)(Vertex)en.nextElement(), user);
    
    mesh.registerClient(this);
  }



  /**
   * The method disables the mesh's traversing.
   * 
   * @param meshId - mesh's handle.
   */
  public final void disable(int meshId)
  {
    Mesh mesh;
    User user;
    int enumC;
    Enumeration en;
    
    mesh = m_meshes.getMesh(meshId);
    if (mesh == null) return;
    
    user = m_meshes.getMeshUser(meshId);
    if (user == null) return;
    
    enumC = mesh.vertexCount();
    en = mesh.vertexFirst();
    while (enumC-- > 0)
      remVert((MeshItem)(Vertex)en.nextElement(), user);
    
    mesh.unregisterClient(this);
  }

  
  /**
   * Returns the Mesh corresponding to the id param.
   * 
   * @param id - the assigned id.
   * @return the Mesh corresponding to the id param.
   */
  public final Mesh getMesh(int id)
  {
    return m_meshes.getMesh(id);
  }

  
  /**
   * Returns the id assigned to the Mesh.
   * 
   * @param m - the Mesh
   * @return the id assigned to the Mesh.
   */
  public final int getMeshID(Mesh m)
  {
    return m_meshes.getMeshId(m);
  }

  
  /**
   * Returns the id assigned to the vertex.
   * 
   * @param item - the vertex to get the id for.
   * @return the id assigned to the vertex, or -1 if its mesh is not attached.
   */
  public final int getVertexId(MeshItem item)
  {
    User u;
    
    u = m_meshes.getMeshUser(item.mesh());
    if (u == null) return -1;
    
    return  m_vertecies.get(item, u);
  }

  
  /**
   * Faces are not assigned ids; always returns 0.
   * 
   * @param item - the face.
   * @return 0.
   */
  public final int getTriangleId(MeshItem item)
  {
    return 0;
  }

  
  /**
   * Returns the vertex assigned to the id.
   * 
   * @param id - the id assigned to the vertex.
   * @return the vertex assigned to the id.
   */
  public final Object getVertex(int id)
  {
    return m_vertecies.get(id);
  }

  
  /**
   * Faces are not assigned ids; always returns null.
   * 
   * @param id - the face id.
   * @return null.
   */
  public final Object getTriangle(int id)
  {
    return null;
  }

  
  /**
   * Handles codes 3 (created) and 4 (destroyed) for vertices only, and code 2 (mesh deleted) by
   * detaching the mesh. Events from meshes that are not attached are ignored.
   */
  public void meshNotify(Mesh sender, MeshItem item, int code)
  {
    User user;

    user = m_meshes.getMeshUser(sender);
    if (user == null) return;
    
    if (code == ITEM_CREATED) // item created
    {
      switch (item.type())
      {
        case MeshItem.TYPE_VERTEX: // vertex
          m_vertecies.addObject(item, user);
          break;
        default:
          break;
      }
    }
    
    else if (code == ITEM_DELETED) // item being destroyed
    {
      // Only items that are still live are removed.
      if (!item.live()) return;
      
      switch (item.type())
      {
        case MeshItem.TYPE_VERTEX: // vertex
          m_vertecies.removeObject(item, user);
          break;
        default:
          break;
      }
    }

    else if (code == MESH_DELETED) // mesh deleted
    {
      int meshId;

      meshId = m_meshes.getMeshId(sender);
      disable(meshId);
      
      m_meshes.removeMesh(meshId);
    }
    
  }
  
  private ObjectManager m_vertecies;
  private MeshIDManager m_meshes;
  
  private VisibilityChecker m_visibility = null;

  /**
   * Creates the visibility checker for the given camera position.
   *
   * @param camX - x-coordinate of the camera position.
   * @param camY - y-coordinate of the camera position.
   * @param camZ - z-coordinate of the camera position.
   */
  public final void createVisibilityChecker(double camX, double camY, double camZ)
  {
      m_visibility = new VisibilityChecker(camX, camY, camZ);
  }

  /**
   * Deletes the visibility checker created by createVisibilityChecker.
   */
  public final void deleteVisibilityCheker()
  {
      m_visibility = null;
  }

  /**
   * Checks visibility of a face. Every face is currently reported visible.
   *
   * @param trnId - the face handle.
   * @return always true.
   */
  public final boolean checkVisible(int trnId)
  {
    return true;
  }

  /**
   * Retreives the mesh handle by the vertex handle.
   *
   * @param itemId - the vertex handle to get the mesh for.
   * @return the mesh handle corresponding to the itemId param.
   */
  public final int getMeshByVertexId(int itemId)
  {
    Vertex v;
    
    v = (Vertex) m_vertecies.get(itemId);
    
    return m_meshes.getMeshId(v.mesh());
  }

  
  /**
   * Faces are not assigned ids; always returns 0.
   *
   * @param itemId - the triangle handle.
   * @return 0.
   */
  public final int getMeshByTriangleId(int itemId)
  {
    return 0;
  }

  
  /**
   * The new mesh may receive a different handle than the old one; the return value of attachMesh
   * is discarded.
   */
  public final void changeMeshByHandle(int handleOldMesh, Mesh newMesh)
  {
    deattachMesh(handleOldMesh);
    attachMesh(newMesh);
  }

}
