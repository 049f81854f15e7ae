/*
 * Models a mesh triangle over three vertices and three edges, which links itself into its mesh,
 * vertices and edges when built and unlinks from them on deletion. The mesh is told through
 * itemCreated only after every link is made, and through itemDeleted before any link is undone.
 * The normal comes from the corner points' positions, and texture coordinate indices are kept per
 * triangle.
 */
package com.syrofen.jgdb.oracle.gdb;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.MeshItem;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3d;
import com.syrofen.jgdb.oracle.util.math.VecUtil;

public class RTriangle extends RMeshItem implements Triangle, MeshItem {

    private final RVertex[] vertex;
    private final REdge[] edge;
    public RTriangle(RMesh mesh, RVertex v[], REdge e[]) {
        super(mesh);
        // Only the first three entries of each array are copied; shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        vertex = new RVertex[]{v[0], v[1], v[2]};
        edge = new REdge[]{e[0], e[1], e[2]};

        mesh.addMe(this);
        vertex[0].addMe(this);
        vertex[1].addMe(this);
        vertex[2].addMe(this);
        edge[0].addMe(this);
        edge[1].addMe(this);
        edge[2].addMe(this);

        mesh.itemCreated(this);
    }

    public void deleteThis() {
        if (!live()) {
            return;
        }
        ((RMesh)mesh()).itemDeleted(this);

        vertex[0].removeMe(this);
        vertex[1].removeMe(this);
        vertex[2].removeMe(this);
        edge[0].removeMe(this);
        edge[1].removeMe(this);
        edge[2].removeMe(this);

        ((RMesh)mesh()).removeMe(this);
        removeAllUserData();
    }

    public int type() {
        return 2;
    }

    public final Vertex getVertex(int index) {
        return vertex[index];
    }

    /**
     * Compares by identity, not equals, and returns -1 when v is none of the three corners.
     */
    public final int getVertexIndex(Vertex v) {
        if (v == vertex[0]) {
            return 0;
        }
        if (v == vertex[1]) {
            return 1;
        }
        if (v == vertex[2]) {
            return 2;
        }
        return -1;
    }

    public final Edge getEdge(int index) {
        return edge[index];
    }

    public final int getEdgeIndex(Edge e) {
        if (e == edge[0]) {
            return 0;
        }
        if (e == edge[1]) {
            return 1;
        }
        if (e == edge[2]) {
            return 2;
        }
        return -1;
    }

    /**
     * Always 0, whatever the index.
     */
    public final int getEdgeDirection(int index) {
        return 0;
    }

    public Vec ownNormal(boolean ccw) {
        if (ccw) {
            return ownNormal();
        }

        // When ccw is false, each component is negated, so a normal (0, 0, 1) becomes (0, 0, -1).
        final Vec norm = ownNormal();
        return new Vec3d(-norm.x(), -norm.y(), -norm.z()) ;
    }

    public Vec ownNormal() {
        Vec pos0 = vertex[0].getPoint().position();
        Vec pos1 = vertex[1].getPoint().position();
        Vec pos2 = vertex[2].getPoint().position();
        return VecUtil.vec3normal(pos0, pos1, pos2);
    }
    private int m_texCoordsIndexies[] ;
    public void setTexCoords( int t1, int t2, int t3){
      m_texCoordsIndexies = new int[] {t1,t2,t3};
    }
    /**
     * Lazily creates a zero-filled array, so the result is never null; the stored array itself is
     * returned, so writes to it change the triangle's indices.
     */
    public int[] getTexCoords() {
      if(m_texCoordsIndexies == null){
        m_texCoordsIndexies = new int[3];
      }
      return m_texCoordsIndexies;
    }
}
