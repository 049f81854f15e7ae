package com.syrofen.jgdb.oracle.optimizer;

import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.storage.TreeElement;

import java.util.Vector;

/**
A Fan is a data storage for decimation algorithms based on trees or graphs.
Like a vertex in vertex tree for Garland and Heckbert algorithm

This class has no methods. It is suggested to use public field.
*/
public class Fan extends TreeElement {
    // Incident vertex
    public final Vertex m_vertex;

    /**
     * Fan has no methods of its own beyond this constructor; callers work with its public fields
     * directly.
     */
    public Fan(Vertex vertex){
      m_vertex=vertex;
    }

    // Vector of enabled while edge collapsing incident triangles
    public Vector m_trns = null;

    // indicates whether there is collapsed edge on boundary of given fan.
    public boolean m_digger = false;
}
