package com.syrofen.jgdb.oracle.optimizer.priority;

import com.syrofen.jgdb.api.gdb.DatabaseUnit;
import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.optimizer.DoublePriority;
import com.syrofen.jgdb.oracle.util.math.VecUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Cost of a vertex is the cheapest cost among its incident edges; this unit has no tunable fields.
 */
public class BederovPriority extends DatabaseUnit implements DoublePriority {

    public BederovPriority() {
        System.out.println("*********************");
        System.out.println("BederovPriority Unit Loaded. Package oracle.optimizer.priority");
        System.out.println(getDiscription());
        System.out.println("*********************");
    }

    @Override
    public String getDiscription() {
        return "BederovPriority, implements DoublePriority. No have fields";
    }

    /**
     * @return null
     */
    @Override
    public Enumeration getFields() {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public String getDiscription(String field) {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public String getType(String field) {
        return null;
    }

    /**
     * @return null
     */
    @Override
    public Object getDefaultValue(String field) {
        return null;
    }

    @Override
    public void setField(String field, Object value) {
        // no fields
    }

    /**
     * @return null
     */
    @Override
    public Object getField(String field) {
        return null;
    }

    /**
     * @return <code>2</code>
     */
    public int getMode() { return COLLAPSE_EDGE; }

    /**
     * @return <code>Double.MAX_VALUE</code>
     */
    public double vertexPriority(Vertex vertex, Vector triangles) {
        return java.lang.Double.MAX_VALUE;
    }

    /**
     * Return edge with minimal cost of remove
     * @return collapsed edge or <code>null</code> if <code>vertex</code> is <code>null</code>
     * or hasn't collapsed edges
     */
    public Edge collapseEdge(Vertex vertex) {
        if (vertex == null)
            return null;
        Enumeration edgeIt = vertex.edgeFirst();
        if (!edgeIt.hasMoreElements())
            return null;
        Edge edge = (Edge)edgeIt.nextElement();
        double en = edgePriority(edge, vertex);
        while (edgeIt.hasMoreElements()) {
            Edge e = (Edge)edgeIt.nextElement();
            double ee = edgePriority(e, vertex);
            // Strict comparison keeps the first edge on ties, so the enumeration order decides
            // between equal costs.
            if (en > ee) {
                edge = e;  en = ee;
            }
        }
        return edge;
    }
     /**
     * Return cost of remove vertex
     * @return NaN if <code>vertex</code> is <code>null</code>; 0 if vertex hasn't collapsed edges
     * else minimal edge cost
     */
    public final double vertexPriority(Vertex vertex) {
        if (vertex == null)
            return Double.NaN;
        Enumeration edge = vertex.edgeFirst();
        // A vertex with no edges costs nothing to remove.
        if (!edge.hasMoreElements())
            return 0.0;
        Edge edgeIn = (Edge)edge.nextElement();
        double en = edgePriority(edgeIn, vertex);
        while (edge.hasMoreElements()) {
            edgeIn = (Edge)edge.nextElement();
            double e = edgePriority(edgeIn, vertex);
            if (en > e)
                en = e;
        }
        return en;
    }
    /**
     * Return cost of edge with remove vertex pVert
     * @param pEdge   evaluated edge
     * @param pVert   vertex to remove
     * @return cost
     */
    private static final double edgePriority(Edge pEdge, Vertex pVert) {
        double sum = 0.0;
        Vertex pVert3 = pEdge.getAnotherVertex(pVert);
        Vec   pVertPos = pVert.getPoint().position();
        Vec   pVert3Pos = pVert3.getPoint().position();
        for (Enumeration pEdge2It = pVert.edgeFirst(); pEdge2It.hasMoreElements(); ) {
            Edge pEdge2 = (Edge)pEdge2It.nextElement();
            Vec pVert2 = pEdge2.getAnotherVertex(pVert).getPoint().position();
            // The factor sinbd is zero when the neighbour pVert2 is collinear with pVert3 through
            // pVert, so straight continuations along the collapse direction add nothing to the
            // cost.
            double cosbd = VecUtil.cosAngle(pVert2, pVert3Pos, pVertPos);  // Cosine angle between edge pVert - pVert3 and pVert - pVert2
            // abs guards against a slightly negative 1 - cos² from rounding, which would make sqrt
            // return NaN.
            double sinbd = Math.sqrt(Math.abs(1.0 - cosbd*cosbd));
            double cosfg;
            if (pEdge2.triangleCount() == 2) {
                Enumeration pTrns = pEdge2.triangleFirst();
                Vec t0Normal = ((Triangle)pTrns.nextElement()).ownNormal();
                Vec t1Normal = ((Triangle)pTrns.nextElement()).ownNormal();
                cosfg = VecUtil.cosAngle(t0Normal, t1Normal);  // Cosine angle between triangles' normals around edge pVert - pVert2
            } else {
                // Using -1 makes the factor (1 - cosfg) equal 2, its maximum, so boundary and
                // non-manifold edges around pVert weigh as much as a fully folded crease.
                cosfg = -1.0;  // Cosine angle of edges without exactly two triangles
            }
            // Each neighbour edge adds between 0 and 2, so sum ranges from 0 up to twice the
            // vertex degree before scaling by length.
            sum += sinbd * (1.0 - cosfg);
        }
        return sum * pEdge.length();
    }
}
