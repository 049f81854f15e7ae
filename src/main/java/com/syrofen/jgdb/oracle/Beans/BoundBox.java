/*
 * Keeps an axis-aligned box over mesh vertices as a min and a max corner, and exposes the two
 * corners as read-only bean fields. run fills this box from the first mesh; when more meshes
 * follow, it measures each one into a scratch BoundBox and merges it in with EnlargeWithBBox.
 * meshBoundBox seeds the corners with opposite float extremes and grows them only from vertices
 * that lie on at least one triangle. IsNearBBox and IsNear add up squared gaps between this box
 * and another box or a point, counting only the axes where the two do not overlap.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vec;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.Vec3d;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class BoundBox extends DatabaseBean {

    public BoundBox() {
        if (m_debugInfo) {
            System.out.println("BoundBox bean loaded");
            System.out.println(getDiscription());
        }
    }

    public int getVersion() {
        return 0x00010003;
    }


    /**
     * Public and replaced with new objects by meshBoundBox, so a reference taken from bbMin() or
     * bbMax() before that call stops following the box.
     */
    public Vec3d m_bbMin = new Vec3d();
    public Vec3d m_bbMax = new Vec3d();

    public Vec bbMin() {
        return m_bbMin;
    }

    public Vec bbMax() {
        return m_bbMax;
    }

    /**
     * Squared length of the box diagonal; for example, min (0,0,0) and max (3,4,0) give 9 + 16 =
     * 25.
     */
    public final double SizeSq() {
        double dx = m_bbMin.x - m_bbMax.x;
        double dy = m_bbMin.y - m_bbMax.y;
        double dz = m_bbMin.z - m_bbMax.z;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A mesh with no vertices leaves the box as it was. If every vertex lacks triangles, the
     * corners stay at their seeds, with min above max on all three axes.
     */
    public final void meshBoundBox(Mesh mesh) {
        int count = mesh.vertexCount();
        if (count == 0) {
            return;
        }
        java.util.Enumeration vEnum = mesh.vertexFirst();
        // Opposite extremes mean the first vertex that counts sets both corners on every axis.
        m_bbMin = new Vec3d(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        m_bbMax = new Vec3d(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        // Reads exactly vertexCount elements from the enumeration instead of testing
        // hasMoreElements.
        while (count-- > 0) {
            Vertex vert = (Vertex)vEnum.nextElement();
            if (vert.triangleCount() > 0) {
                EnlargeWithVec(vert.getPoint().position());
            }
        }
    }

    /**
     * Grows each axis on its own; a point already inside leaves the box unchanged.
     */
    public final void EnlargeWithVec(Vec vect) {
        if (m_bbMin.x > vect.x()) {
            m_bbMin.x = vect.x();
        }
        if (m_bbMax.x < vect.x()) {
            m_bbMax.x = vect.x();
        }

        if (m_bbMin.y > vect.y()) {
            m_bbMin.y = vect.y();
        }
        if (m_bbMax.y < vect.y()) {
            m_bbMax.y = vect.y();
        }

        if (m_bbMin.z > vect.z()) {
            m_bbMin.z = vect.z();
        }
        if (m_bbMax.z < vect.z()) {
            m_bbMax.z = vect.z();
        }
    }

    /**
     * On each axis, adds the squared gap only when the boxes are apart there, so overlapping boxes
     * give 0 and are near for any dist >= 0. Example: this x 0..1, other x 3..4, overlapping on y
     * and z: gap -2, sqSum 4, so dist 2 returns true.
     */
    public final boolean IsNearBBox(BoundBox other, double dist) {
        double sqSum = 0;

        if (other.m_bbMax.x < m_bbMin.x) {
            double xx = m_bbMin.x - other.m_bbMax.x;
            sqSum += xx * xx;
        } else if (other.m_bbMin.x > m_bbMax.x) {
            double xx = m_bbMax.x - other.m_bbMin.x;
            sqSum += xx * xx;
        }

        if (other.m_bbMax.y < m_bbMin.y) {
            double yy = m_bbMin.y - other.m_bbMax.y;
            sqSum += yy * yy;
        } else if (other.m_bbMin.y > m_bbMax.y) {
            double yy = m_bbMax.y - other.m_bbMin.y;
            sqSum += yy * yy;
        }

        if (other.m_bbMax.z < m_bbMin.z) {
            double zz = m_bbMin.z - other.m_bbMax.z;
            sqSum += zz * zz;
        } else if (other.m_bbMin.z > m_bbMax.z) {
            double zz = m_bbMax.z - other.m_bbMin.z;
            sqSum += zz * zz;
        }

        if (sqSum <= dist * dist) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same gap measure as IsNearBBox, but for a point, and returns false as soon as one
     * axis gap alone exceeds distEpsilon, since the final squared test would reject that case
     * anyway.
     */
    public final boolean IsNear(Vec vec, double distEpsilon) {
        double sqSum = 0;

        if (vec.x() < m_bbMin.x) {
            if (m_bbMin.x - vec.x() > distEpsilon) {
                return false;
            }
            double xx = m_bbMin.x - vec.x();
            sqSum += xx * xx;
        } else if (vec.x() > m_bbMax.x) {
            if (vec.x() - m_bbMax.x > distEpsilon) {
                return false;
            }
            double xx = vec.x() - m_bbMax.x;
            sqSum += xx * xx;
        }

        if (vec.y() < m_bbMin.y) {
            if (m_bbMin.y - vec.y() > distEpsilon) {
                return false;
            }
            double yy = m_bbMin.y - vec.y();
            sqSum += yy * yy;
        } else if (vec.y() > m_bbMax.y) {
            if (vec.y() - m_bbMax.y > distEpsilon) {
                return false;
            }
            double yy = vec.y() - m_bbMax.y;
            sqSum += yy * yy;
        }

        if (vec.z() < m_bbMin.z) {
            if (m_bbMin.z - vec.z() > distEpsilon) {
                return false;
            }
            double zz = m_bbMin.z - vec.z();
            sqSum += zz * zz;
        } else if (vec.z() > m_bbMax.z) {
            if (vec.z() - m_bbMax.z > distEpsilon) {
                return false;
            }
            double zz = vec.z() - m_bbMax.z;
            sqSum += zz * zz;
        }

        if (sqSum <= distEpsilon * distEpsilon) {
            return true;
        } else {
            return false;
        }
    }

    private final static double min(double a, double b) {
        return a < b ? a : b;
    }

    private final static double max(double a, double b) {
        return a > b ? a : b;
    }

    /**
     * Union with other; merging a box that is still at its seeds changes nothing, because its min
     * is larger and its max smaller than any real corner.
     */
    public final void EnlargeWithBBox(BoundBox other) {
        m_bbMin.x = min(m_bbMin.x, other.m_bbMin.x);
        m_bbMin.y = min(m_bbMin.y, other.m_bbMin.y);
        m_bbMin.z = min(m_bbMin.z, other.m_bbMin.z);
        m_bbMax.x = max(m_bbMax.x, other.m_bbMax.x);
        m_bbMax.y = max(m_bbMax.y, other.m_bbMax.y);
        m_bbMax.z = max(m_bbMax.z, other.m_bbMax.z);
    }

    public String getDiscription() {
        return "BoundBox bean finds bound-box of meshes.\n"
                + "Fields:  1.  \"bbMin\"  type: double[]  read-only\n"
                + "         2.  \"bbMax\"  type: double[]  read-only";
    }
    public Enumeration getFields() {
        java.util.Vector names = new java.util.Vector();

        names.addElement("bbMin");
        names.addElement("bbMax");

        return names.elements();
    }
    /**
     * Unknown field names throw NoSuchElementException here and in getType, getDefaultValue,
     * setField and getField, while ApplyTransform returns null for them.
     */
    public String getDiscription(String field) {
        if (field.equals("bbMin")) {
            return "Minimal coordinate values";
        }
        if (field.equals("bbMax")) {
            return "Maximal coordinate values.";
        }
        throw new NoSuchElementException();
    }
    public String getType(String field) {
        if (field.equals("bbMin")) {
            return "double[]";
        }
        if (field.equals("bbMax")) {
            return "double[]";
        }
        throw new NoSuchElementException();
    }
    public Object getDefaultValue(String field) {
        if (field.equals("bbMin")) {
            return new double[3];
        }
        if (field.equals("bbMax")) {
            return new double[3];
        }
        throw new NoSuchElementException();
    }
    public void setField(String field, Object value) {
        if (field.equals("bbMin")) {
            throw new RuntimeException("bbMin is read only");
        }
        if (field.equals("bbMax")) {
            throw new RuntimeException("bbMax is read only");
        }
        throw new NoSuchElementException();
    }
    public Object getField(String field) {
        if (field.equals("bbMin")) {
            return m_bbMin.get();
        }
        if (field.equals("bbMax")) {
            return m_bbMax.get();
        }
        throw new NoSuchElementException();
    }

    public String getLastError() {
        return null;
    }

    public void setProgressClient(ProgressClient pclient) {
    }

    /**
     * Returns -1 for an empty array, otherwise 0. With several meshes, each one, the first
     * included, is measured again into the scratch box and merged. Meshes with no vertices are
     * skipped, because meshBoundBox would leave the scratch box holding the previous corners.
     */
    public long run(Mesh[] meshData) {
        if (meshData.length == 0) {
            return -1;
        }

        meshBoundBox(meshData[0]);

        if (meshData.length > 1) {
            BoundBox bbox = new BoundBox();

            for (int i = meshData.length - 1; i >= 0; i--) {
                if (meshData[i].vertexCount() == 0) {
                    continue;
                }
                bbox.meshBoundBox(meshData[i]);
                EnlargeWithBBox(bbox);
            }
        }
        return 0;
    }
}
