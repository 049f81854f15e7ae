/*
 * Common base of mesh items such as REdge: ties each item to its owning mesh, keeps the list of
 * users holding data for it, and notifies the mesh when its selection changes. The data itself
 * lives in RUser, keyed by the item, and setUserData and userData delegate to it.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.oracle.util.storage.LoopElement;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class RMeshItem extends LoopElement implements MeshItem
{
  public Mesh mesh()
  {
    return m_mesh;
  }

  private final RMesh m_mesh;

  protected RMeshItem(RMesh mesh)
  {
    m_mesh = mesh;
    m_selected = false;
    users = new LinkedList();
  }

  public abstract void deleteThis();
  public abstract int type();

  protected void addUser(RUser user)
  {
    this.users.add(user);
  }

  protected void removeUser(RUser user)
  {
    this.users.remove(user);
  }

  public void setUserData(User user, Object data)
  {
    ((RUser)user).setUserData(this, data);
  }

  public Object userData(User user)
  {
    return ((RUser)user).userData(this);
  }

  /**
   * Each registered user is asked to drop its entry for this item, and then the item's user list
   * is emptied.
   */
  protected void removeAllUserData()
  {
    ListIterator li = users.listIterator(0);
    if (users.size() > 0)
    {
      while (li.hasNext())
      {
        RUser user = (RUser)li.next();

        user.deleteUserDataMy(this);
      }
      users.clear();
    }
  }
  protected boolean m_selected;
  protected LinkedList users;

  /**
   * Only an actual change of state notifies the mesh, so setting the same value again produces no
   * event.
   */
  public void setSelected(boolean selected)
  {
    if (selected != m_selected)
    {
      m_selected = selected;
      m_mesh.selectionChanged(this);
    }
  }

  public boolean getSelected()
  {
    return m_selected;
  }
}
