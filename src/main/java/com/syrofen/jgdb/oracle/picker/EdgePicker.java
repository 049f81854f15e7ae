/*
 * Finds the mesh edge nearest along a ray inside a cone of half-angle m_dBeam, keeping the best
 * hit across PickShape calls until reset. Each mesh is first screened by pickDraft, which is
 * limited to the current best distance once something is picked. Each edge is then tested at its
 * point closest to the ray line.
 */
package com.syrofen.jgdb.oracle.picker;

import com.syrofen.jgdb.api.gdb.Edge;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;

/**
 * JGE Edge picker class.
 */
public class EdgePicker extends Picker {
    protected double m_dBeam, m_dBeamTan;
    public double m_fDistance, m_fPartition;


    @Override
    public final double[] getMembers() {
        return null;
    }

    @Override
    public final void setBeam(double beam) {
        // The tangent turns the cone test into a comparison of lateral offset against distance
        // times tan(beam); reset zeroes both values, so call this again after reset.
        m_dBeamTan = Math.tan(m_dBeam = beam);
    }


    @Override
    public final void reset() {
        super.reset();
        m_dBeamTan = m_dBeam = m_fPartition = m_fDistance = 0;
    }


    /**
     * Picking edges from specified shape.
     *
     * @param shape shape to be picked
     * @param ox ray origin X coord
     * @param oy ray origin Y coord
     * @param oz ray origin Z coord
     * @param dx ray direction X vector
     * @param dy ray direction Y vector
     * @param dz ray direction Z vector
     */
    @Override
    public final void PickShape(Mesh shape, double ox, double oy, double oz,
        double dx, double dy, double dz) {
        int nItems;
        Enumeration eIt;
        double[] od, rdis, vmod;
        double de, k, partition, distance, oe;
        double[] p1, p2;
        RayEx ray = new RayEx(doubleMath.new3(ox, oy, oz),
            doubleMath.new3(dx, dy, dz));

        if (!pickDraft(shape, ray, m_pickedMesh != null ? m_fDistance : -1.0, m_dBeam)) {
            return;
        }

        if ((nItems = shape.edgeCount()) == 0) {
            return;
        }
        eIt = shape.edgeFirst();
        while (nItems-- > 0) {
            Edge edge = (Edge) eIt.nextElement();
            p1 = edge.getVertex(0).getPoint().position().get();
            p2 = edge.getVertex(1).getPoint().position().get();
            double[] e = doubleMath.sub3(p2, p1);

            od = doubleMath.sub3(ray.org, p1);
            de = doubleMath.smul3(ray.dir, e);
            // With a unit direction, k is |e|² minus its squared projection on the ray. It is zero
            // when the edge is parallel to the ray or has zero length, where the closest-point
            // formula would divide by zero.
            k = doubleMath.modsq3(e) - de * de;

            if (k == 0) {
                continue;
            }
            double od1 = doubleMath.smul3(od, ray.dir);
            oe = doubleMath.smul3(od, e);
            partition = doubleMath.limit((oe - od1 * de) / k, 0.0, 1.0);

            distance = partition * de - od1;
            doubleMath.mul3(e, partition);


            rdis = doubleMath.newmul3(ray.dir, distance);
            vmod = new double[]{od[0] + rdis[0] - e[0],
                od[1] + rdis[1] - e[1],
                od[2] + rdis[2] - e[2]};

            // Example: a ray from the origin along +X and edge (5,1,-1)-(5,1,1) give partition
            // 0.5, distance 5 and vmod (0,-1,0), so the edge is picked when 5·tan(beam) ≥ 1; a
            // later edge at an equal distance replaces the hit.
            if (distance < 0 || (m_pickedMesh != null && distance > m_fDistance)
                || (distance * m_dBeamTan < doubleMath.vecmod3(vmod))) {
                continue;
            }

            m_pickedMesh = shape;
            m_pickedObject = edge;
            m_fDistance = distance;
            m_fPartition = partition;
        }
    }
}
