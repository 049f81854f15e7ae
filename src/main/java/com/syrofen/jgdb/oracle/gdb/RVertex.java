/*
 * Models a mesh vertex bound to a point, keeping lists of incident edges and triangles and,
 * optionally, texture, normal and color values. A vertex counts as garbage when it has no edges.
 * deleteThis acts only on a live garbage vertex, and with auto-delete on, removing the last edge
 * deletes the vertex at once. enableMe re-registers a garbage vertex that is no longer live with
 * its own mesh.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.storage.ListEnumeration;

import java.util.Enumeration;
import java.util.LinkedList;

public class RVertex extends RMeshItem implements Vertex, MeshItem {
    
    private RPoint m_point;
    private final LinkedList m_edgeList;
    private final LinkedList m_trnsList;
    private boolean m_autoDelete;

    public RVertex(RMesh mesh, RPoint point) {
        super(mesh);

        mesh.addMe(this);
        m_point = point;
        m_point.addMe(this);
        m_autoDelete = true;
        m_edgeList = new LinkedList();
        m_trnsList = new LinkedList();
        mesh.itemCreated(this);
    }

    public boolean enableMe(RMesh mesh) {
        // Fails unless the vertex has no edges, is not live, and mesh is the vertex's own mesh.
        if (!isGarbage() || live() || mesh != mesh()) {
            return false;
        }
        mesh.addMe(this);
        m_point.addMe(this);
        mesh.itemCreated(this);
        return true;
    }

    public void setAutoDelete(boolean autoDelete) {
        m_autoDelete = autoDelete;
    }

    public boolean getAutoDelete() {
        return m_autoDelete;
    }

    public void deleteThis() {
        if (!live()) {
            return;
        }
        // A vertex that still has edges is left in place.
        if (!isGarbage()) {
            return;
        }

        ((RMesh)mesh()).itemDeleted(this);
        m_point.removeMe(this);
        ((RMesh)mesh()).removeMe(this);
        removeAllUserData();
    }

    public int type() {
        return 0;
    }

    public void setPoint(Point p) {
        // Only the reference changes; addMe and removeMe are not called on either point.
        m_point = (RPoint)p;
    }

    public Point getPoint() {
        return m_point;
    }

    public int edgeCount() {
        return m_edgeList.size();
    }

    public Enumeration edgeFirst() {
        return ListEnumeration.first(m_edgeList);
    }

    public int triangleCount() {
        return m_trnsList.size();
    }

    public Enumeration triangleFirst() {
        return ListEnumeration.first(m_trnsList);
    }

    public boolean isGarbage() {
        return (edgeCount() == 0);
    }

    /**
     * Duplicates are not checked; removeMe drops only the first occurrence.
     */
    protected void addMe(RTriangle trns) {
        m_trnsList.addLast(trns);
    }

    protected void addMe(REdge edge) {
        m_edgeList.addLast(edge);
    }

    protected void removeMe(RTriangle trns) {
        m_trnsList.remove(trns);
    }

    protected void removeMe(REdge edge) {
        m_edgeList.remove(edge);
        // For example, for a vertex with one edge, edgeCount is 0 after this removal, so
        // deleteThis passes its garbage check.
        if (m_autoDelete && m_edgeList.isEmpty()) {
            deleteThis();
        }
    }
    private float m_textCoord[] = null; //uv
    private float m_normal[] = null; //xyz
    private float m_color[] = null; //rgb
    
    /**
     * Copies the first two values; the getters return the stored array, or null if it was never
     * set.
     */
    public void setTexCoord(float[] t){
      m_textCoord = new float[] { t[0], t[1] };
    }
    
    public float[] getTexCoord(){
      return m_textCoord;
    }

    public void setNormal(float[] n) {
      m_normal = new float[] {n[0], n[1], n[2]};
    }

    public float[] getNormal() {
      return m_normal;
    }

    public void setColor(float[] c) {
      m_color = new float[] {c[0], c[1], c[2]};
    }

    public float[] getColor() {
      return m_color;
    }
}
