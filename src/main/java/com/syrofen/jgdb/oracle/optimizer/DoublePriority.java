package com.syrofen.jgdb.oracle.optimizer;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Vertex;

import java.util.Vector;

/**
 * Implement to supply optimization algorithm with collapse priority and collapse period information.
 * In common case whenever decimating a mesh optimizer algorithm must find vertex (edge) with lowest priority and
 * collapse it. Then it must choose a vertex to hold new vertex which appears on edge collapse.
 * Main use of DoublePriority is to give such information to optimization algorithm.
 */
public interface DoublePriority {
    /**
     * This value may be returned by {@link #vertexPriority(Vertex)}
     * to indicate that vertex caught by optimization algorithm is not divided into siblings by this functionality
     */
    public static final double NOT_IMPLEMENT = Double.MAX_VALUE;
    /**
     * Shows that some error occured
     */
    public static final double DOUPRIT_ERROR = Double.NaN;
    /**
     * Smallest value greater than zero
     */
    public static final double DIGGER = Double.MIN_VALUE;
    /**
     * Used by {@link #getMode()}, means that vertex priority is represented by double value
     */
    public static final int DOUBLE_VALUE = 0;
    /**
     * Used by {@link #getMode()}, means that vertex priority is represented by triangle enable/disable
     */
    public static final int ENABLE_TRIANGLE = 1;
    /**
     * Used by {@link #getMode()}, means that vertex priority is represented by edge collapse
     */
    public static final int COLLAPSE_EDGE = 2;

    /**
     * Optimization algorithm uses this function to find out which priority type is passed to it
     * @return {@link #DOUBLE_VALUE}, {@link #ENABLE_TRIANGLE} or {@link #COLLAPSE_EDGE}
     */
    public int getMode();
    /**
     * <p>Returns double value of priority of a vertex. <br/>
     * If priority is smaller than zero (tends to -infinity) vertex will not be used in edge collapse operations.<br/>
     * DoublePriority implementor should expect the same operation of edge collapsing within priority processing given by vertexPriority functions</p>
     * <p>Optimization algorithm use this function to find out vertex priority only if {@link #getMode()} returns
     * {@link #DOUBLE_VALUE}.</p>
     * @param v vertex to calc priority
     * @return value smaller than zero (tends to -infinity) or vertex priority value
     */
    public double vertexPriority(Vertex v);

    /**
     * <p>Returns double value of priority of a vertex.<br/>
     * If priority is smaller than zero (tends to -infinity) vertex will not be used in edge collapse operations.<br/>
     * If result of operation may not be within this function touched triangles, function should return negative.<br>
     * DoublePriority implementor should expect the same operation of edge collapsing within priority processing given by vertexPriority functions</p>
     * <p>Optimization algorithm use this function to find out vertex priority only if {@link #getMode()} returns
     * {@link #ENABLE_TRIANGLE}.</p>
     * @param v vertex for which priority should be calculated
     * @param enabledTriangles vector of triangles which after vertex collapsing will be enabled, passed vector will not be changed by function caller
     * @return value smaller than zero (tends to -infinity) or vertex priority value
     */
    public double vertexPriority(Vertex v, Vector enabledTriangles);

    /**
     * Each time the optimization algorithm decides that the vertex has lowest priority and should be collapsed,
     * it asks collapseEdge to get the edge to collapse.<br/>
     * First vertex passed into this function is always one with lowest value of priority, switch edge vertices if desired.<br/>
     * If collapseEdge returns null, the vertex must not be collapsed but priority disabled, neither removed from queue.<br/>
     * <p>Optimization algorithm use this to find out edge to collapse only if {@link #getMode()} returns
     * {@link #COLLAPSE_EDGE}.</p>
     * @param removeVertex optimization algorithm suggests to collapse edge to this vertex, by which change several vertexes (not forcible only containing incident to edge) rate
     * @return null if this edge can not be collapsed according to some requirements (e.g. to remain color boundary) or edge to collapse
     */
    public Edge collapseEdge(Vertex removeVertex);
}
