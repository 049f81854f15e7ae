package com.syrofen.imo.core;

import com.syrofen.imo.visual.Geometry;
import com.syrofen.jgdb.oracle.Beans.BoundBox;
import com.syrofen.jgdb.oracle.util.math.Pos;

import java.util.Iterator;
import java.util.Vector;

/**
 * Class allows to use simple geometry data (array of {@code Geometry} with matrices - array of {@code float[]}) 
 * in the IMOView.
 */
public class NodesGeometryContainer implements GeometryContainer {
  
  private Geometry[] m_geometries = null;
  private float[][] m_transforms = null;
  
  /**
   * Creates Geometry Container
   * @param geoms
   * @param transforms
   */
  public NodesGeometryContainer(final Vector geoms, final Vector transforms) {
    
    // Both vectors are read by the same index; transforms must be at least as long as geoms, and a
    // null transform means the geometry draws untransformed.
    m_geometries = new Geometry[geoms.size()];
    m_transforms = new float[geoms.size()][];
    for (int i = 0; i < geoms.size(); i++) {
      m_geometries[i] = (Geometry)geoms.elementAt(i);
      m_transforms[i] = (float[])transforms.elementAt(i);
    }

  }

  private Vector m_listeners = new Vector();

  /**
   * Adds listener for scene geometry
   *
   * @param listener
   */
  public void addListener(final View listener) {
    m_listeners.add(listener);
  }

  /**
   * Removes listener for scene geometry
   *
   * @param listener
   */
  public void remListener(final View listener) {
    m_listeners.remove(listener);
  }

  /**
   * Updates the geometry
   */
  public void updateGeometry(final View listener) {

    // As in MOScene, the listener argument is ignored and every registered view is redrawn.
    Iterator iter = m_listeners.iterator();
    while (iter.hasNext()) {
      View v = (View)iter.next();
      v.startFrame();

      // call render for "ALL" listeners
      for (int i = 0; i < m_geometries.length; i++) {
        v.renderGeometry(m_geometries[i], m_transforms[i], false);
      }

      v.finishFrame();

    }

  }

  /**
   * Picking and clicking do nothing, so views on this container are view-only.
   */
  public void pickRectangle(final float tgx1, final float tgx2, final float tgy1, final float tgy2, float[] matrix, int mode) {
    // currently unsupported
  }

  public void click(float[] from, float[] dir, int clickCount, boolean ctrl) {
    // currently unsupported
  }

  /**
   * Calculates bbox the scene in specified direction
   *
   * @param dir
   * @param selectedOnly
   * @return
   */
  public float touchPlane(float dir[], boolean selectedOnly) {
    // With no geometries this returns -Float.MAX_VALUE and not 0; selectedOnly is ignored.
    float maxDistance = -Float.MAX_VALUE;
    float dot;
    float maxd;
    for (int j = 0; j < m_geometries.length; j++) {
      maxd = -Float.MAX_VALUE;
      BoundBox box = m_geometries[j].getBBox();
      // The bits of i pick min or max per axis: bit 0 for x, bit 1 for y, bit 2 for z, which gives
      // all 8 box corners, e.g. i=5 gives (max.x, min.y, max.z).
      for (int i = 0; i < 8; i++) {
        float[] coord =
            new float[] {
                         (float)((i & 1) > 0 ? box.m_bbMax.x : box.m_bbMin.x), (float)((i & 2) > 0 ? box.m_bbMax.y : box.m_bbMin.y), (float)((i & 4) > 0 ? box.m_bbMax.z : box.m_bbMin.z)
            };
        if (m_transforms[j] != null) {
          coord = Pos.multiplyPosVec(m_transforms[j], coord);
        }
        // The projection of the corner onto dir; the largest value over all corners is the
        // farthest extent along dir.
        dot = dir[0] * coord[0] + dir[1] * coord[1] + dir[2] * coord[2];
        if (maxd < dot) {
          maxd = dot;
        }
      }
      if (maxDistance < maxd) {
        maxDistance = maxd;
      }
    }
    return maxDistance;
  }

}
