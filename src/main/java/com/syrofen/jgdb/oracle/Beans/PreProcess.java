/*
 * Joins meshes that come within a radius of each other by copying one mesh's vertices and
 * triangles into another. runPreProcess gives each mesh a bounding box, then tests every pair
 * whose boxes are near. merge2Mesh matches the second mesh's vertices to the nearest vertices of
 * the first, adds any unmatched ones as new vertices, copies the triangles and grows the first
 * mesh's box. Absorbed meshes are marked null in the working list and returned through
 * m_deletedMeshes, while the surviving mesh keeps collecting further neighbours. The radius must
 * be set before running, since at its default of 0 no vertex ever matches.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Point;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.api.gdb.User;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.VecUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * PreProcess class merges meshes whose vertices lie within the given radius
 * of each other; merged meshes are collected in m_deletedMeshes.
 */
public class PreProcess {

    public final void setProgressClient(ProgressClient prog) {
        m_progressClient = prog;
    }

    public ProgressClient m_progressClient;

    public final void setRadius(float prog) {
        m_radius = prog;
    }

    public final float getRadius() {
        return m_radius;
    }
    private float m_radius = 0.0f;
    public Mesh[] m_deletedMeshes;

    /**
     * Returns the number of absorbed meshes, which equals m_deletedMeshes.length.
     */
    public final int runPreProcess(Mesh obj[]) {
        // With fewer than two meshes nothing merges, and m_deletedMeshes is left empty.
        if (obj.length < 2) {
            m_deletedMeshes = new Mesh[0];
            return 0;
        }

        MeshListItem[] meshesList = new MeshListItem[obj.length];
        for (int i = 0; i < obj.length; i++) {
            meshesList[i] = new PreProcess.MeshListItem();
            meshesList[i].mesh = obj[i];
            meshesList[i].bBox.meshBoundBox(obj[i]);
        }

        // Each report is the fraction of outer iterations finished before mesh i, so four meshes
        // report 0, 0.25, 0.5 and 0.75.
        float progressDelta = (float) 1.0 / obj.length;
        float delta = (float) 0.0;
        if (m_progressClient != null) {
            m_progressClient.notify(0);
        }

        for (int i = 0; i < obj.length; i++) {
            if (meshesList[i] != null) {
                for (int j = i + 1; j < obj.length; j++) {
                    if (meshesList[j] != null) {
                        if (meshesList[i].bBox.IsNearBBox(meshesList[j].bBox, m_radius)) {
                            if (merge2Mesh(meshesList[i], meshesList[j])) {
                                // After a merge, mesh i's box has grown, so meshes that were
                                // skipped earlier may now be near; restarting the inner loop
                                // checks every remaining j after i again.
                                meshesList[j] = null;
                                j = i; // it's goto J = i (because for cycle add 1 to j)
                            }
                        }
                    }
                }
            }

            if (m_progressClient != null) {
                m_progressClient.notify(delta);
            }
            delta += progressDelta;
        }

        Vector deletedMeshes = new Vector();
        // Absorbed meshes are listed in their input order.
        for (int i = 0; i < obj.length; i++) {
            if (meshesList[i] == null) {
                deletedMeshes.add(obj[i]);
            }
        }

        m_deletedMeshes = new Mesh[deletedMeshes.size()];
        for (int i = 0; i < deletedMeshes.size(); i++) {
            m_deletedMeshes[i] = (Mesh) deletedMeshes.elementAt(i);
        }

        return deletedMeshes.size();
    }

    class MeshListItem {

        public Mesh mesh;
        public BoundBox bBox = new BoundBox();
    }

    /**
     * Returns true only if at least one vertex of mesh2 lies strictly within m_radius of a vertex
     * of mesh1; the user slot registered on mesh2 holds the vertex mapping and is released
     * whatever the outcome.
     */
    private final boolean merge2Mesh(MeshListItem mesh1, MeshListItem mesh2) {
        boolean megreEnable = false;
        int vCnt;
        int vCnt1;

        // Squared distances avoid square roots; a radius of 0.5 gives 0.25, so a pair 0.4 apart
        // (0.16) matches and a pair exactly 0.5 apart does not.
        double radiusSq = m_radius * m_radius;

        vCnt = mesh2.mesh.vertexCount();
        Enumeration vIt = mesh2.mesh.vertexFirst();
        User user = mesh2.mesh.registerUser();
        while (vCnt-- > 0) {
            Vertex vertex = (Vertex) vIt.nextElement();
            // Only vertices that pass mesh1's box test against the radius are compared with every
            // vertex of mesh1.
            if (mesh1.bBox.IsNear(vertex.getPoint().position(), m_radius)) {
                Vec vertexPos = vertex.getPoint().position();

                vCnt1 = mesh1.mesh.vertexCount();
                Enumeration vIt1 = mesh1.mesh.vertexFirst();
                double leng = Double.MAX_VALUE;
                while (vCnt1-- > 0) {
                    Vertex vertex1 = (Vertex) vIt1.nextElement();
                    Vec vertex1Pos = vertex1.getPoint().position();

                    double length = VecUtil.lenghtSq(vertexPos, vertex1Pos);
                    // Keeps the nearest mesh1 vertex inside the radius as this vertex's target.
                    if (length < radiusSq && length < leng) {
                        leng = length;
                        vertex.setUserData(user, vertex1);
                        megreEnable = true;
                    }
                }
            }
        }

        if (megreEnable) {
            mesh1.bBox.EnlargeWithBBox(mesh2.bBox);
            vCnt = mesh2.mesh.vertexCount();
            vIt = mesh2.mesh.vertexFirst();
            // When the two meshes use different winding flags, swapping the second and third
            // vertex of each copied triangle reverses it to match mesh1.
            boolean change_ccw = mesh2.mesh.getCCW() != mesh1.mesh.getCCW();
            while (vCnt-- > 0) {
                Vertex vertex = (Vertex) vIt.nextElement();
                Vertex userdt = (Vertex) vertex.userData(user);
                // A vertex without a match gets a new mesh1 vertex built on the same Point, so
                // every mesh2 vertex has a target before any triangle is copied.
                if (userdt == null) {
                    mesh1.mesh.database();
                    Point point = vertex.getPoint();
                    Vertex vertexNew = mesh1.mesh.newVertex(point);
                    vertex.setUserData(user, vertexNew);
                }
            }

            int tCnt = mesh2.mesh.triangleCount();
            Enumeration tIt = mesh2.mesh.triangleFirst();
            // Each triangle of mesh2 is recreated in mesh1 from the mapped vertices.
            while (tCnt-- > 0) {
                Triangle triangle = (Triangle) tIt.nextElement();
                if (!change_ccw) {
                    Vertex[] vrts = {
                        (Vertex) triangle.getVertex(0).userData(user),
                        (Vertex) triangle.getVertex(1).userData(user),
                        (Vertex) triangle.getVertex(2).userData(user)
                    };
                    mesh1.mesh.newTriangle(vrts);
                } else {
                    Vertex[] vrts = {
                        (Vertex) triangle.getVertex(0).userData(user),
                        (Vertex) triangle.getVertex(2).userData(user),
                        (Vertex) triangle.getVertex(1).userData(user)
                    };
                    mesh1.mesh.newTriangle(vrts);
                }
            }
        }
        mesh2.mesh.unregisterUser(user);
        return megreEnable;
    }
};
