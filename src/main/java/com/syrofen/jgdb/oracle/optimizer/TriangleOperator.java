/*
 * Records one mesh edit as two lists of vertex triples, the triangles it removed (pre) and those
 * it created (post), so the edit can be replayed or undone. moveIn creates the post triangles and
 * removes the pre ones, and moveOut does the reverse. The mesh is taken from the first recorded
 * triple's first vertex, so with both lists empty neither method does anything.
 */
package com.syrofen.jgdb.oracle.optimizer;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.Beans.ProtocolOperator;

import java.util.Enumeration;
import java.util.Vector;

public class TriangleOperator implements ProtocolOperator
{
    private final Vector m_preTriangles = new Vector();
    private final Vector m_pstTriangles = new Vector();

    /**
     * New triangles are created before the old ones are looked up and removed.
     */
    public final void moveIn()
    {
        Vertex v[];
        int i;
        Vertex v0;
        Mesh mesh = null;
        if(m_preTriangles.size()>0){ v = (Vertex[]) m_preTriangles.elementAt(0); mesh = v[0].mesh(); } else
        if(m_pstTriangles.size()>0){ v = (Vertex[]) m_pstTriangles.elementAt(0); mesh = v[0].mesh(); }

        if(mesh == null) return;

        for(i=0;i<m_pstTriangles.size();i++)
        {
            v = (Vertex[]) m_pstTriangles.elementAt(i);
            
            mesh.newTriangle(v);
        }

        int nItems;
        Triangle trn;
        for(i=0;i<m_preTriangles.size();i++)
        {
            v = (Vertex[]) m_preTriangles.elementAt(i);

            v0 = v[0];

            nItems = v0.triangleCount();
            Enumeration trns = v0.triangleFirst();
            int i1,i2;
            trn = null;
            // A stored triple is found among the triangles of its first corner as the one holding
            // v1 and v2 with v2 directly after v1 in cyclic order, so the same corners with
            // opposite winding do not match; only the first match is removed and an unmatched
            // triple is skipped.
            while(nItems-- > 0)
            {
                Triangle t = (Triangle) trns.nextElement();
                i1 = t.getVertexIndex(v[1]);
                i2 = t.getVertexIndex(v[2]);
                if(i1 != -1 && i2 != -1)
                    if( ((i1+1)%3) == i2 ) { trn = t; break;}
            }
            if(trn != null) 
                mesh.removeTriangle(trn);
        }
    }

    /**
     * Undoes moveIn: the pre triangles are recreated and the post triangles are found and removed
     * by the same winding match.
     */
    public final void moveOut()
    {
        Vertex v[];
        int i;
        Vertex v0;
        Mesh mesh = null;
        if(m_pstTriangles.size()>0){ v = (Vertex[]) m_pstTriangles.elementAt(0); mesh = v[0].mesh(); } else
        if(m_preTriangles.size()>0){ v = (Vertex[]) m_preTriangles.elementAt(0); mesh = v[0].mesh(); }

        if(mesh == null) return;

        for(i=0;i<m_preTriangles.size();i++)
        {
            v = (Vertex[]) m_preTriangles.elementAt(i);
            
            mesh.newTriangle(v);
        }

        int nItems;
        Triangle trn;
        for(i=0;i<m_pstTriangles.size();i++)
        {
            v = (Vertex[]) m_pstTriangles.elementAt(i);

            v0 = v[0];

            nItems = v0.triangleCount();
            Enumeration trns = v0.triangleFirst();
            int i1,i2;
            trn = null;
            while(nItems-- > 0)
            {
                Triangle t = (Triangle) trns.nextElement();
                i1 = t.getVertexIndex(v[1]);
                i2 = t.getVertexIndex(v[2]);
                if(i1 != -1 && i2 != -1)
                    if( ((i1+1)%3) == i2 ) { trn = t; break;}
            }
            if(trn != null) 
                mesh.removeTriangle(trn);
        }
    }

    /**
     * Each call stores a new three-element array, keeping the corner order that the winding match
     * later relies on.
     */
    public final void addPreTriangle(Vertex v0, Vertex v1, Vertex v2)
    {
        Vertex[] v = new Vertex[3];

        v[0] = v0;
        v[1] = v1;
        v[2] = v2;

        m_preTriangles.add(v);
    }

    public final void addPostTriangle(Vertex v0, Vertex v1, Vertex v2)
    {
        Vertex[] v = new Vertex[3];

        v[0] = v0;
        v[1] = v1;
        v[2] = v2;

        m_pstTriangles.add(v);
    }
}
