package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Triangle;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Bean that finds three perpendicular directions in the mesh from the normals
 * of its large triangles.
 * Algorithm:
 * 1. Find the largest triangle.
 * 2. Calculate direction 1 to be the normal of the largest triangle.
 * 3. Find the triangle with normal as "far" from d1 as possible.
 * 4. Calculate direction 2 to be normal of that triangle projected to the plane
 * perpendicular to d1.
 * 5. Calculate direction 3 to form right triple with d1 and d2
 * <pre>
 * front:
 * d2
 * |   / d3
 * |  /
 * | /
 * 0-----  d1
 * </pre>
 */
public class FindBasisNormal extends DatabaseBean {

    private ProgressClient progress;
    private double basis[][] = new double[3][3];

    public FindBasisNormal() {
        if (m_debugInfo) {
            System.out.println("FindBasisNormal bean loaded");
            System.out.println(getDiscription());
        }
    }

    public String getDiscription() {
        return "FindBasisNormal bean finds optimal coordinate system for a mesh.\n"
                + "It searches three perpendicular normals to largest triangles.\n"
                + "Fields:  1.  \"basis\"  type: double[3][3]  read-only";
    }

    public Enumeration getFields() {
        Vector names = new Vector();
        names.addElement("basis");
        return names.elements();
    }

    public String getDiscription(String field) throws NoSuchElementException {
        if (field.equals("basis")) {
            return "Contains three arrays which are the basis vectors.\n"
                    + "The first vector is the direction with maximum variance\n"
                    + "(\"along\" direction), the last vector - minimum variance.";
        } else {
            throw new NoSuchElementException();
        }
    }

    public String getType(String field) throws NoSuchElementException {
        if (field.equals("basis")) {
            return "double[3][3]";
        } else {
            throw new NoSuchElementException();
        }
    }

    public Object getDefaultValue(String field) throws NoSuchElementException {
        if (field.equals("basis")) {
            return new double[3][3];
        } else {
            throw new NoSuchElementException();
        }
    }

    public void setField(String field, Object obj) throws NoSuchElementException {
        if (field.equals("basis")) {
            throw new RuntimeException("basis is read only");
        } else {
            throw new NoSuchElementException();
        }
    }

    public Object getField(String field) throws NoSuchElementException {
        if (field.equals("basis")) {
            return basis;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Returns -1 without touching basis unless exactly one mesh is given; on success the result is
     * read back through getField("basis").
     */
    public long run(Mesh obj[]) {
        if (obj.length != 1) {
            return -1;
        }
        findBasis(obj[0], basis);
        return 0;
    }

    /**
     * Basis rows are filled in place; rows 0 and 1 may end up sharing arrays from the normals
     * table before being normalized or replaced.
     */
    private void findBasis(Mesh m, double basis[][]) {
        // find the largest triangle
        double max = 0;
        int i;
        int n = m.triangleCount();
        double[][] normals = new double[n][3];
        Enumeration en = m.triangleFirst();
        for (i = 0; i < n; i++) {
            Triangle t = (Triangle) en.nextElement();
            // The squared length of ownNormal is used as the triangle's weight, so the largest
            // normal wins rather than the first one.
            normals[i] = t.ownNormal().get();
            double par = doubleMath.vecmodsq3(normals[i]);
            if (max < par) {
                max = par;
                basis[0] = normals[i];
            }
            if (progress != null && i % 100 == 0) {
                progress.notify(i * 0.5F / n);
            }
        }
        // If every normal has zero length, basis[0] keeps its old value and is normalized as it
        // stands.
        doubleMath.normeq(basis[0]);
        // find the triangle with normal as "far" from d1 as possible
        max = 0;
        for (i = 0; i < n; i++) {
            // The score is (1 - |cos|) times the squared length. For example, a normal at 90
            // degrees to d1 with squared length 4 scores 4, while a parallel one scores 0.
            double par = (1 - Math.abs(doubleMath.smul3(basis[0], doubleMath.norm(normals[i])))) *
                    doubleMath.vecmodsq3(normals[i]);
            if (max < par) {
                max = par;
                basis[1] = normals[i];
            }
            if (progress != null && i % 100 == 0) {
                // The two passes each report half of the progress, so the value runs from 0 to
                // just under 1.
                progress.notify(0.5F + i * 0.5F / n);
            }
        }
        // if every normal is parallel to d1, take the axis least aligned with d1 as d2
        if (max == 0) {
            double ax = Math.abs(basis[0][0]), ay = Math.abs(basis[0][1]), az = Math.abs(basis[0][2]);
            basis[1] = new double[3];
            basis[1][ax <= ay ? (ax <= az ? 0 : 2) : (ay <= az ? 1 : 2)] = 1;
        }
        // calculate the third direction to be the normal to the vectors above
        basis[2] = doubleMath.norm(doubleMath.vmul3(basis[0], basis[1]));
        // Recomputing d2 as d3 x d1 makes it exactly perpendicular to d1 and d3. This holds the
        // right-hand order d1, d2, d3, where d1 x d2 = d3.
        basis[1] = doubleMath.vmul3(basis[2], basis[0]);
    }

    public String getLastError() {
        return null;
    }

    public void setProgressClient(ProgressClient prog) {
        progress = prog;
    }

}
