/*
 * Computes a principal-axes frame for one mesh: the vertex centroid and three direction vectors
 * ordered from largest to smallest eigenvalue of the vertices' scatter matrix. findBasis averages
 * vertex positions, builds the 3x3 scatter matrix of offsets from that average, gets its
 * eigenvalues from the characteristic cubic with solveCubicEquation, and turns each eigenvalue
 * into a vector with eigenVector. It then rebuilds each basis vector in turn from the other two
 * with doubleMath.vmul3. Results go into the basis and center arrays, which getField hands out
 * directly, so a later run writes into the same outer arrays that callers hold.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.math.doubleMath;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class FindBasisMatrix extends DatabaseBean {

    public FindBasisMatrix() {
        if (m_debugInfo) {
            System.out.println("FindBasisMatrix bean loaded");
            System.out.println(getDiscription());
        }
    }

    public String getDiscription() {
        return "FindBasisMatrix bean finds optimal coordinate system for a mesh.\n"
                + "It calculates the covariance matrix of all vertexes\n"
                + "and finds eigen vectors of this matrix.\n"
                + "Fields:  1.  \"basis\"   type: double[3][3]  read-only\n"
                + "         2.  \"center\"  type: double[3]     read-only";
    }
    public Enumeration getFields() {
        java.util.Vector names = new java.util.Vector();

        names.addElement("basis");
        names.addElement("center");
        return names.elements();
    }
    public String getDiscription(String field) {
        if (field.equals("basis")) {
            return "Contains three arrays which are the basis vectors.\n"
                    + "The first vector is the direction with maximum variance\n"
                    + "(\"along\" direction), the last vector - minimum variance.";
        }
        if (field.equals("center")) {
            return "Contains array which is the geometry center.";
        }
        throw new NoSuchElementException();
    }
    public String getType(String field) {
        if (field.equals("basis")) {
            return "double[3][3]";
        }
        if (field.equals("center")) {
            return "double[3]";
        }
        throw new NoSuchElementException();
    }
    public Object getDefaultValue(String field) {
        if (field.equals("basis")) {
            return new double[3][3];
        }
        if (field.equals("center")) {
            return new double[3];
        }
        throw new NoSuchElementException();
    }
    public void setField(String field, Object value) {
        if (field.equals("basis")) {
            throw new RuntimeException("basis is read only");
        }
        if (field.equals("center")) {
            throw new RuntimeException("center is read only");
        }
        throw new NoSuchElementException();
    }

    /**
     * The center array is never reassigned; findBasis puts fresh arrays into the rows of basis but
     * keeps the outer array.
     */
    private double basis[][] = new double[3][3];
    private double center[] = new double[3];

    public Object getField(String field) {
        if (field.equals("basis")) {
            return basis;
        }
        if (field.equals("center")) {
            return center;
        }
        throw new NoSuchElementException();
    }

    public String getLastError() {
        return null;
    }

    /**
     * Optional; when it is set, findBasis reports the fraction of the second vertex pass
     * completed.
     */
    private ProgressClient progress;

    public void setProgressClient(ProgressClient pclient) {
        progress = pclient;
    }

    /**
     * Needs exactly one mesh; any other count returns -1 and leaves basis and center untouched.
     */
    public long run(Mesh[] meshData) {
        if (meshData.length != 1) {
            return -1;
        }
        findBasis(meshData[0], center, basis);
        return 0;
    }


    private void findBasis(Mesh mesh, double[] average, double[][] basis) {
        double lambda[] = new double[3];
        double dot[] = new double[3];
        double m[][] = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        double vec[];
        int n = mesh.vertexCount();
        Vertex vert;
        Enumeration en = mesh.vertexFirst();
        //find average;
        doubleMath.set(average, 0, 0, 0);
        for (int i = 0; i < n; i++) {
            vert = (Vertex)en.nextElement();
            doubleMath.addeq(average, vert.getPoint().position().get());
        }
        // The first pass summed positions; dividing by n gives the centroid.
        doubleMath.div3(average, n);
        //calc covariance matrix
        en = mesh.vertexFirst();
        // The second pass starts again from vertexFirst and adds the outer product of each
        // centered position. m is symmetric and is not divided by n, which scales the eigenvalues
        // by n but leaves the eigenvectors the same.
        for (int i = 0; i < n; i++) {
            vert = (Vertex)en.nextElement();
            vec = doubleMath.sub3(vert.getPoint().position().get(), average);
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    m[j][k] += vec[j] * vec[k];
                }
            }
            // Reports i/n at i = 0, 100, 200 and so on; for n = 250 that gives 0, 0.4 and 0.8.
            if ((progress != null) && ((i % 100) == 0)) {
                progress.notify((float)i / n);
            }
        }
        //calc eigen numbers
        double a, b, c;
        // a is the trace, b is minus the sum of the principal 2x2 minors, and c is the
        // determinant, so the eigenvalues solve λ³ - aλ² - bλ - c = 0.
        a = m[0][0] + m[1][1] + m[2][2];
        b = m[0][2] * m[2][0] + m[1][2] * m[2][1] + m[0][1] * m[1][0]
              - m[0][0] * m[1][1] - m[1][1] * m[2][2] - m[2][2] * m[0][0];
        c = m[0][0] * m[1][1] * m[2][2] + m[1][0] * m[2][1] * m[0][2]
              + m[2][0] * m[0][1] * m[1][2]
              - m[0][2] * m[1][1] * m[2][0] - m[0][0] * m[1][2] * m[2][1]
              - m[0][1] * m[1][0] * m[2][2];
        // Passes the coefficients negated, because solveCubicEquation solves x³ + Ax² + Bx + C =
        // 0.
        solveCubicEquation(-a, -b, -c, lambda);
        //sort in order v[0]>=v[1]>=v[2]
        if (lambda[0] < lambda[1]) {
            a = lambda[0];
            lambda[0] = lambda[1];
            lambda[1] = a;
        }
        if (lambda[0] < lambda[2]) {
            a = lambda[0];
            lambda[0] = lambda[2];
            lambda[2] = a;
        }
        if (lambda[1] < lambda[2]) {
            a = lambda[1];
            lambda[1] = lambda[2];
            lambda[2] = a;
        }
        //find eigen vectors
        for (int i = 0; i < 3; i++) {
            // Each row is a new array from eigenVector, scaled so its largest component is 1
            // rather than to unit length.
            basis[i] = eigenVector(m, lambda[i]);
        }
        //validate eigen vectors
        for (int i = 0; i < 3; i++) {
            // dot[i] holds the absolute cosAngle3 value between the two vectors other than
            // basis[i].
            dot[i] = Math.abs(doubleMath.cosAngle3(basis[(i + 1) % 3],
                                                   basis[(i +
                                                          2) % 3]));
        }
        // Each of three rounds picks the j whose dot is no larger than the other two (the lowest
        // index on ties), replaces basis[j] with vmul3 of the other two, uses a random vector if
        // that result is zero, normalizes it, and sets dot[j] to 2, above any absolute cosine, so
        // it is not picked again. Other dot entries are not recomputed, so each vector is rebuilt
        // once, in order of increasing dot.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if ((dot[j] <= dot[(j + 1) % 3]) && (dot[j] <= dot[(j + 2) %
                        3])) {
                    basis[j] = doubleMath.vmul3(basis[(j + 1) % 3],
                                                basis[(j + 2) % 3]);
                    if (doubleMath.is0(basis[j])) {
                        doubleMath.set(basis[j], Math.random(), Math.random(),
                                       Math.random());
                    }
                    doubleMath.normeq(basis[j]);
                    dot[j] = 2;
                    break;
                }
            }
        }
    }

    /**
     * Trigonometric solution of x³ + ax² + bx + c = 0 for three real roots. f is clamped to [-1,
     * 1] so rounding cannot make acos return NaN, and Q <= 0 gives -a/3 three times. Example:
     * a=-6, b=11, c=-6 gives Q=1/3, R=0, t=π/6, a3=-2, so x = 1, 3, 2.
     */
    private void solveCubicEquation(double a,
                                    double b,
                                    double c,
                                    double x[]) {
        final double pi = Math.PI;
        final double pi23 = pi * 2. / 3.;
        double Q, R, a3, Q3, f, t, Qs;
        Q = (a * a - 3 * b) / 9;
        R = (2 * a * a * a - 9 * a * b + 27 * c) / 54.;
        a3 = a / 3;
        Q3 = Q * Q * Q;
        if (Q > 0) {
            f = R / Math.sqrt(Q3);
            if (f >= 1.) {
                t = 0;
            } else if (f <= -1.) {
                t = pi / 3;
            } else {
                t = Math.acos(f) / 3;
            }
            Qs = -2 * Math.sqrt(Q);
            x[0] = Qs * Math.cos(t) - a3;
            x[1] = Qs * Math.cos(t + pi23) - a3;
            x[2] = Qs * Math.cos(t - pi23) - a3;
        } else {
            x[0] = -a3;
            x[1] = -a3;
            x[2] = -a3;
        }
    }

    /**
     * Finds a vector that (matrix - eigenValue·I) maps to zero. It takes the consecutive row pair,
     * (0,1), (1,2) or (2,0), with the largest combined squared length, and returns the pair's
     * cross product divided by its largest-magnitude component, so that component is exactly 1.
     * Example: diag(2,1,0) with eigenValue 0 picks rows 0 and 1, gets minors 2, 0 and 0, and
     * returns (0,0,1).
     */
    private double[] eigenVector(double matrix[][], double eigenValue) {
        double m[][] = new double[3][3];
        double det[] = new double[3];
        double r[][] = new double[2][];
        double[] vect = new double[3];
        //subtract eigenValue from the diagonal of the matrix
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = matrix[i][j];
                if (i == j) {
                    m[i][j] -= eigenValue;
                }
            }
        }
        //find largest not linear depended two vectors
        for (int i = 0; i < 3; i++) {
            r[0] = m[i];
            r[1] = m[(i + 1) % 3];
            det[i] = 0;
            for (int j = 0; j < 3; j++) {
                det[i] += r[0][j] * r[0][j] + r[1][j] * r[1][j];
            }
        }
        if ((det[0] >= det[1]) && (det[0] >= det[2])) {
            r[0] = m[0];
            r[1] = m[1];
        } else if (det[1] >= det[2]) {
            r[0] = m[1];
            r[1] = m[2];
        } else {
            r[0] = m[0];
            r[1] = m[2];
        }
        //find dets
        det[0] = r[0][0] * r[1][1] - r[1][0] * r[0][1];
        det[1] = r[0][0] * r[1][2] - r[1][0] * r[0][2];
        det[2] = r[0][1] * r[1][2] - r[1][1] * r[0][2];
        //find largest minor det
        if ((det[0] == 0) && (det[1] == 0) && (det[2] == 0)) {
            return new double[] {
                    Math.random(), Math.random(),
                    Math.random()};
        }
        if ((Math.abs(det[0]) >= Math.abs(det[1])) &&
            (Math.abs(det[0]) >= Math.abs(det[2]))) {
            vect[0] = (r[0][1] * r[1][2] - r[0][2] * r[1][1]) / det[0];
            vect[1] = -(r[0][0] * r[1][2] - r[0][2] * r[1][0]) / det[0];
            vect[2] = 1;
        } else if (Math.abs(det[1]) >= Math.abs(det[2])) {
            vect[0] = -(r[0][1] * r[1][2] - r[0][2] * r[1][1]) / det[1];
            vect[1] = 1;
            vect[2] = -(r[0][0] * r[1][1] - r[0][1] * r[1][0]) / det[1];
        } else {
            vect[0] = 1;
            vect[1] = -(r[0][0] * r[1][2] - r[0][2] * r[1][0]) / det[2];
            vect[2] = (r[0][0] * r[1][1] - r[0][1] * r[1][0]) / det[2];
        }
        return vect;
    }
}
