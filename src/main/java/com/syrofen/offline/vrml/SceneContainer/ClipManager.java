/*
 * Clips one triangle to the view and returns what survives as triangles. clipTriangle keeps the
 * corners in a Loop of RenderVertex, cuts away the part with z < 0, projects the rest through the
 * ProjectionManager, then cuts against the screen rectangle one side per pass. Before each pass,
 * setFlagsFromLoop rebuilds per-vertex flags and their union in m_currentTriangleFlag. clip swaps
 * a run of outside vertices for two interpolated points, and the polygon left over is fanned from
 * its first vertex.
 */
package com.syrofen.offline.vrml.SceneContainer;

import com.syrofen.jgdb.oracle.util.storage.Loop;

import java.util.Enumeration;
import java.util.Vector;

public class ClipManager {

    private final int m_width;
    private final int m_height;
    private final ShapeManager.ProjectionManager m_projection;

    private static final int CLIP_LEFT = 1;      // x < 0
    private static final int CLIP_RIGHT = 2;     // x > m_width
    private static final int CLIP_UP = 4;        // y < 0
    private static final int CLIP_DOWN = 8;      // y > m_height
    private static final int CLIP_NEAR = 16;     // z < 0

    /**
     * Inset that keeps new points just inside a screen border; twice this value is the z given to
     * points cut at the near plane.
     */
    public static final double FOCAL_DISTANCE = 0.001d;
    private int m_currentTriangleFlag;

    public ClipManager( int w, int h, ShapeManager.ProjectionManager manager ) {
        m_width = w;
        m_height = h;
        m_projection = manager;
    }

    /**
     * The bounds are strict, so x equal to m_width or to 0 stays unflagged; this path never sets
     * CLIP_NEAR.
     */
    private final void setFlagsToElement( RenderVertex vertex ) {
        vertex.m_clipFlag = 0;
        if (vertex.x > m_width) {
            vertex.m_clipFlag |= CLIP_RIGHT;
        }
        if (vertex.x < 0) {
            vertex.m_clipFlag |= CLIP_LEFT;
        }
        if (vertex.y < 0) {
            vertex.m_clipFlag |= CLIP_UP;
        }
        if (vertex.y > m_height) {
            vertex.m_clipFlag |= CLIP_DOWN;
        }
        m_currentTriangleFlag |= vertex.m_clipFlag;
    }

    /**
     * onlyNear tests only z < 0 instead of the screen rectangle; each vertex's flag is
     * overwritten.
     */
    private final void setFlagsFromLoop( final Loop loop, boolean onlyNear ) {
        m_currentTriangleFlag = 0;
        Enumeration en = loop.getFirst();
        int i;
        final int count = loop.getSize();
        RenderVertex vertex;
        for (i = 0; i < count; i++) {
            vertex = (RenderVertex) en.nextElement();
            if (onlyNear) {
                vertex.m_clipFlag = 0;
                if (vertex.z < 0) {
                    vertex.m_clipFlag |= CLIP_NEAR;
                }
                m_currentTriangleFlag |= vertex.m_clipFlag;
            } else {
                setFlagsToElement(vertex);
            }
        }
    }

    /**
     * Corner k comes from pnts at index*3 with colors[k]; the result holds three RenderVertex
     * entries per triangle.
     */
    public Vector clipTriangle( double[] pnts, int i0, int i1, int i2, final int[] colors ) {
        RenderVertex p0 = new RenderVertex(pnts[i0 * 3 + 0], pnts[i0 * 3 + 1], pnts[i0 * 3 + 2], colors[0]);
        RenderVertex p1 = new RenderVertex(pnts[i1 * 3 + 0], pnts[i1 * 3 + 1], pnts[i1 * 3 + 2], colors[1]);
        RenderVertex p2 = new RenderVertex(pnts[i2 * 3 + 0], pnts[i2 * 3 + 1], pnts[i2 * 3 + 2], colors[2]);
        Vector resultTriangles = new Vector();
        Loop polyline = new Loop();
        polyline.addElement(p2);
        polyline.addElement(p1);
        polyline.addElement(p0);
        setFlagsFromLoop(polyline, true);
        // If every vertex has z < 0, checkClip empties the loop, the union flag becomes zero and
        // the method ends with an empty result.
        while (m_currentTriangleFlag != 0) {
            // making clipping 3D near
            if ((m_currentTriangleFlag & CLIP_NEAR) > 0) {
                clip(polyline, CLIP_NEAR);
            }
            setFlagsFromLoop(polyline, true);
        }
        Enumeration en = polyline.getFirst();
        int i;
        final int count = polyline.getSize();
        RenderVertex vertex;
        double[] pro_p;
        // projection 3D -> V2DPoints for check cliping
        for (i = 0; i < count; i++) {
            vertex = (RenderVertex) en.nextElement();
            pro_p = m_projection.projectPoint(vertex.x, vertex.y, vertex.z);
            vertex.x = pro_p[0];
            vertex.y = pro_p[1];
            vertex.z = pro_p[2];
        }
        setFlagsFromLoop(polyline, false);
        int iterationcount = 0;
        while (m_currentTriangleFlag != 0) {
            // making clipping 2D by borders
            if ((m_currentTriangleFlag & CLIP_NEAR) > 0) {
                clip(polyline, CLIP_NEAR);
            } else if ((m_currentTriangleFlag & CLIP_RIGHT) > 0) {
                clip(polyline, CLIP_RIGHT);
            } else if ((m_currentTriangleFlag & CLIP_LEFT) > 0) {
                clip(polyline, CLIP_LEFT);
            } else if ((m_currentTriangleFlag & CLIP_UP) > 0) {
                clip(polyline, CLIP_UP);
            } else if ((m_currentTriangleFlag & CLIP_DOWN) > 0) {
                clip(polyline, CLIP_DOWN);
            }
            setFlagsFromLoop(polyline, false);
            iterationcount++;
            // Passes go right, left, up, down; after five passes the loop stops even if a flag is
            // still set.
            if (iterationcount == 5) {
                break;
            }
        }
        // n vertices give n-2 triangles: a quad A,B,C,D gives ABC and ACD.
        if (polyline.getSize() > 2) {
            final int vertexCount = polyline.getSize();
            en = polyline.getFirst();
            RenderVertex start = (RenderVertex) en.nextElement();
            RenderVertex next = (RenderVertex) en.nextElement();
            RenderVertex v;
            for (i = 2; i < vertexCount; i++) {
                v = (RenderVertex) en.nextElement();
                resultTriangles.add(start);
                resultTriangles.add(next);
                resultTriangles.add(v);
                next = v;
            }
        }
        return resultTriangles;
    }

    /**
     * When every vertex is outside, the loop is emptied and false is returned.
     */
    private final boolean checkClip( final Loop loop, int mask ) {
        final int vertexCount = loop.getSize();
        Enumeration en = loop.getFirst();
        int clipped = 0;
        RenderVertex vertex;
        for (int i = 0; i < vertexCount; i++) {
            vertex = (RenderVertex) en.nextElement();
            if ((vertex.m_clipFlag & mask) > 0) {
                clipped++;
            }
        }
        if (clipped == vertexCount) {
            loop.clear();
            return false;
        }
        return true;
    }

    /**
     * Returns null when no inside vertex is followed by an outside one.
     */
    private final RenderVertex getFirstIn( final Loop loop, final int mask ) {
        Enumeration en = loop.getFirst();
        final int count = loop.getSize();
        RenderVertex vertex;
        RenderVertex next;
        for (int i = 0; i < count; i++) {
            vertex = (RenderVertex) en.nextElement();
            if ((vertex.m_clipFlag & mask) == 0) {
                next = vertex.next();
                if ((next.m_clipFlag & mask) > 0) {
                    return vertex;
                }
            }
        }
        return null;
    }

    /**
     * k puts the new point on the border moved inward. For the near plane z becomes 0.002: vin.z=1
     * and vout.z=-1 give k=0.499. For the right border with width 640, vin.x=600 and vout.x=700
     * give k≈0.39999 and x=639.999.
     */
    private final RenderVertex interpolate( RenderVertex vin, RenderVertex vout, final int mask ) {
        double k = 0F;
        if ((mask & CLIP_NEAR) > 0) {
            k = (vin.z - FOCAL_DISTANCE * 2) / (vin.z - vout.z);
        }
        if ((mask & CLIP_RIGHT) > 0) {
            k = (-vin.x + m_width - FOCAL_DISTANCE) / (vout.x - vin.x);
        }
        if ((mask & CLIP_LEFT) > 0) {
            k = (vin.x - FOCAL_DISTANCE) / (vin.x - vout.x);
        }
        if ((mask & CLIP_UP) > 0) {
            k = (vin.y - FOCAL_DISTANCE) / (vin.y - vout.y);
        }
        if ((mask & CLIP_DOWN) > 0) {
            k = (-vin.y + m_height - FOCAL_DISTANCE) / (vout.y - vin.y);
        }
        return RenderVertex.interpolate(vin, vout, k);
    }

    /**
     * Replaces one run of outside vertices with two crossing points. A in, B out, C in becomes A,
     * the A–B point, the C–B point, C. A in, with B and C out, becomes A, the A–B point, the A–C
     * point.
     */
    private final void clip( final Loop loop, final int clipMask ) {
        RenderVertex nextElem;
        if (checkClip(loop, clipMask)) {
            RenderVertex vertex = getFirstIn(loop, clipMask);
            if (vertex != null) {
                RenderVertex next = vertex.next();
                RenderVertex interpolated0 = interpolate(vertex, next, clipMask);
                next = next.next();
                // Each step removes the outside vertex behind next, so only the run's last vertex
                // remains, as next.prev().
                while (((next).m_clipFlag & clipMask) > 0) {
                    nextElem = next.next();
                    loop.removeElement(next.prev());
                    next = nextElem;
                }
                RenderVertex prev = next.prev();
                RenderVertex interpolated1 = interpolate(next, prev, clipMask);
                loop.removeElement(prev);
                loop.insertAfter(interpolated0, vertex);
                loop.insertAfter(interpolated1, interpolated0);
            }
        }
    }
}
