package com.syrofen.jgdb.oracle.util.tess;

import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.oracle.util.math.MeshUtil;
import com.syrofen.jgdb.oracle.util.math.Vec2dF;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.jgdb.oracle.util.storage.IntegerList;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 *  Triangulation in one approach + triangulation proccesing scripts
 */
public class FanTess {
    private final Vector m_triangles = new Vector();
    private final Vector m_edges = new Vector();
    private Vec2dF[] m_points;
    private int[] m_pushed;
    private int[] m_locked;

    public FanTess() {
        clear();
    }

    /**
     * Clearing all data
     */
    public final void clear() {
        m_triangles.clear();
        m_edges.clear();
        m_points = null;
        m_pushed = null;
        m_locked = null;

        m_history.clear();
    }

    /**
     * Get data after triangulation and delauniing
     *
     * @return vectors int[3] of triangle points
     */
    public final Vector getData() {
        Vector trns = new Vector();
        for (int i = 0; i < m_triangles.size(); i++) {
            Triangle t = (Triangle)m_triangles.get(i);
            int[] coords = new int[]{t.v0, t.v1, t.v2};
            trns.add(coords);
        }
        return trns;
    }

    /**
     *              Projecting 3d polygon onto its plane and checking it to be cross free
     *
     * @param coords 3D polygon coordinates
     * @param size   size of it
     * @param norm   3D unit vector or normal to polygon plane
     * @return init result
     */
    public final boolean setData(double[] coords, int size, Vec norm) {
        clear();

        Vec3d normal = new Vec3d(norm.x(), norm.y(), norm.z());
        final Vec3d n1 = new Vec3d();
        final Vec3d n2 = new Vec3d();
        MeshUtil.calc_additional_axes(n1, n2, normal);
        m_points = TessUtil.points_to_plane(coords, size, n1, n2);

        // Data is kept only if the projected contour passes the cross check; otherwise m_points is
        // cleared and triangulate does nothing.
        if (TessUtil.check_counter_for_cross(m_points)) {
            return true;
        }

        m_points = null;
        return false;
    }

    public final boolean setData(Vec[] coords, int size, Vec norm) {
        clear();

        Vec3d normal = new Vec3d(norm.x(), norm.y(), norm.z());
        final Vec3d n1 = new Vec3d();
        final Vec3d n2 = new Vec3d();
        MeshUtil.calc_additional_axes(n1, n2, normal);
        m_points = TessUtil.points_to_plane(coords, size, n1, n2);

        if (TessUtil.check_counter_for_cross(m_points)) {
            return true;
        }

        m_points = null;
        return false;
    }

    public final void triangulate() throws Exception {
        triangulate(true);
    }

    /**
     * Tesselating polygon down to array of triangles (vertices of polygon in 2D)
     *
     * @param NeedDelauney do another one pass for Delauniing
     * @throws Exception triangulation Error
     */
    public final void triangulate(boolean NeedDelauney) throws Exception {
        if (null == m_points)
            return;

        int count = m_points.length;

        if (count < 3) {
            return;
        } else if (count == 3) {
            m_triangles.add(new Triangle(0, 1, 2));
            return;
        }

        // do triangulation while we heave more than 2 points
        LinkedList counter = new LinkedList();
        for (int i = 0; i < count; i++) {
            counter.add(new Sector(i));
        }

        int tCount = 0;
        int eCount = 0;
        while (counter.size() != 2) {
            // get First Valid Edge
            ListIterator it = counter.listIterator(0);
            Sector v0 = (Sector)it.next();
            int center_ind = it.nextIndex();
            Sector v1 = (Sector)it.next();
            Sector v2 = (Sector)it.next();

            // When the window reaches the list end, it wraps to the start. The ear is tried at
            // v0,v1,start, then at v1,start,start+1.
            while (!validEdge(v0.m_vertex, v1.m_vertex, v2.m_vertex, counter.listIterator(0))) {
                if (counter.size() - center_ind >= 3) {
                    it = counter.listIterator(center_ind);
                    v0 = (Sector)it.next();
                    center_ind = it.nextIndex();
                    v1 = (Sector)it.next();
                    v2 = (Sector)it.next();
                } else {
                    it = counter.listIterator(center_ind);
                    v0 = (Sector)it.next();
                    center_ind = it.nextIndex();
                    v1 = (Sector)it.next();

                    ListIterator it0 = counter.listIterator(0);
                    v2 = (Sector)it0.next(); // check v0,v1,v2(start)
                    if (!validEdge(v0.m_vertex, v1.m_vertex, v2.m_vertex, counter.listIterator(0))) {
                        v0 = v1;
                        v1 = v2;
                        v2 = (Sector)it0.next(); // check v1,v2(start), v2(start+1)
                        center_ind = 0;
                        if (!validEdge(v0.m_vertex, v1.m_vertex, v2.m_vertex, counter.listIterator(0)))
                            throw new Exception("Hernya"); //should never happen but JUST IN CASE
                    }
                    break;
                }
            }

            // Got First Edge Valid!
            int i0 = v0.m_vertex;
            int i1 = v1.m_vertex;
            int i2 = v2.m_vertex;

            Triangle t = new Triangle(i0, i1, i2);
            t.m_index = tCount++;
            m_triangles.add(t);
            // Update Edges
            if (v0.m_edge != -1)
                ((Edge)m_edges.get(v0.m_edge)).add(t);
            if (v1.m_edge != -1)
                ((Edge)m_edges.get(v1.m_edge)).add(t);

            Edge e;
            if (counter.size() == 3 && v2.m_edge != -1) {
                e = (Edge)m_edges.get(v2.m_edge);
                e.add(t);
            } else {
                e = new Edge(i0, i2);
                e.m_index = eCount++;
                e.add(t);
                m_edges.add(e);
            }

            // The new diagonal i0-i2 now borders v0's sector, since v1 is removed.
            v0.m_edge = e.m_index;

            counter.remove(center_ind); //Removing Between of Fan
        }

        // Delaunaiiing
        if (NeedDelauney) {
            delauney();
        }
    }

    /**
     * Triangulizing with Delaunai conditions
     */
    public final void delauney() {
        if (null == m_points)
            return;
        //Delaunay Algorithm
        int allSizeStop = m_edges.size() * 3;
        int nFlips = 0;
        for (int i = 0; i < m_edges.size(); i++) {
            // looks each edge - if one hit try to delauneying
            Edge edge = (Edge)m_edges.get(i);
            if (needDelauneyFlip(edge)) {
                Flip(edge);
                nFlips++;
                i = -1; // jump to start
            }
            // flip limit reached - stop to avoid an endless loop
            if (nFlips == allSizeStop)
                break;
        }
    }

    // Check if new one triangle is valid (not cross others)
    private final boolean validEdge(int v0, int v1, int v2, ListIterator it) {
        // Check orientation and that no remaining point lies strictly inside
        Vec2dF p0 = m_points[v0];
        Vec2dF p1 = m_points[v1];
        Vec2dF p2 = m_points[v2];
        if (TessUtil.edgeSign(p0, p1, p2) < 0)
            return false;
        while (it.hasNext()) {
            int v = ((Sector)it.next()).m_vertex;
            Vec2dF p = m_points[v];
            if (TessUtil.edgeSign(p0, p1, p) > 0) {
                if (TessUtil.edgeSign(p1, p2, p) > 0) {
                    if (TessUtil.edgeSign(p2, p0, p) > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Can we Turn Edge
    private final boolean canFlip(Edge e) {
        if (!e.surface())
            return false;  // one surface only not flipped
        Triangle t0 = e.t0;
        int index = t0.getAnotherVertex(e.v0, e.v1);
        // e.t1 is non-null here, since surface() checked it.
        int aindex = e.t1.getAnotherVertex(e.v0, e.v1);
        int i1 = t0.getNextVertex(index);
        int i2 = t0.getNextVertex(i1);
        return TessUtil.canFlip(m_points[index], m_points[i1], m_points[i2], m_points[aindex]);
    }

    // Does this edge violate the Delaunay condition
    private final boolean needDelauneyFlip(Edge e) {
        if (!e.surface())
            return false;  // one surface only not flipped
        Triangle t0 = e.t0;
        int index = t0.getAnotherVertex(e.v0, e.v1);
        int aindex = e.t1.getAnotherVertex(e.v0, e.v1);
        int i1 = t0.getNextVertex(index);
        int i2 = t0.getNextVertex(i1);
        return TessUtil.needDelauneyFlip(m_points[index], m_points[i1], m_points[i2], m_points[aindex]);
    }

    // Find edge by indexes
    private final Edge findEdge(int v0, int v1) {
        for (int i = 0; i < m_edges.size(); i++) {
            Edge edge = (Edge)m_edges.get(i);
            if (edge.v0 == v0 && edge.v1 == v1)
                return edge;
            if (edge.v0 == v1 && edge.v1 == v0)
                return edge;
        }
        return null;
    }

    // Turn edge and change triangles
    private final void Flip(Edge e) {
        Triangle t0 = e.t0;
        Triangle t1 = e.t1;

        int index = t0.getAnotherVertex(e.v0, e.v1);
        int aindex = t1.getAnotherVertex(e.v0, e.v1);
        int i1 = t0.getNextVertex(index);
        int i2 = t0.getNextVertex(i1);

        // change edge
        e.set(index, aindex);

        // change t0
        t0.set(index, i1, aindex);
        // change t1
        t1.set(index, aindex, i2);

        // change edges
        Edge e0 = findEdge(i2, index);
        if (null != e0)
            e0.replace(t0, t1);

        Edge e1 = findEdge(i1, aindex);
        if (null != e1)
            e1.replace(t1, t0);
    }

    private final IntegerList m_history = new IntegerList();

    public final void startProccess() {
        if (null == m_points)
            return;
        m_pushed = new int[m_edges.size()];
        m_locked = new int[m_edges.size()];
    }

    public final void endProccess() {
        m_pushed = null;
        m_locked = null;
        m_history.clear();
    }


    public final void pushEdge(int e) {
        m_pushed[e] = 1;
    }

    public final void popEdge(int e) {
        m_pushed[e] = 0;
    }

    public final void clearPush() {
        for (int i = 0; i < m_pushed.length; i++)
            m_pushed[i] = 0;
    }

    public final void lockEdge(int e) {
        m_locked[e] = 1;
    }

    public final void unlockEdge(int e) {
        m_locked[e] = 0;
    }

    public final void flipEdge(int e) {
        Edge edge = (Edge)m_edges.get(e);
        Flip(edge);
        m_history.push(e);
    }

    /**
     * A second flip of the same edge restores it; the edge is popped from history and not pushed
     * again.
     */
    public final void undoflip() {
        int e = m_history.pop();
        if (e == IntegerList.IntegerList_EVALUE)
            return;
        Flip((Edge)m_edges.get(e));
    }

    /**
     * Returns the first flippable edge that is neither pushed nor locked, or -1. It needs
     * startProccess to be called first.
     */
    public final int getNextEdge() {
        if (m_pushed == null)
            return -1;
        for (int i = 0; i < m_edges.size(); i++) {
            if (m_pushed[i] == 0 && m_locked[i] == 0) {
                if (canFlip((Edge)m_edges.get(i)))
                    return i;
            }
        }
        return -1;
    }
}
