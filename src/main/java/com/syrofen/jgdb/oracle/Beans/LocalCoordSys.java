package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;
import com.syrofen.jgdb.api.gdb.Vec;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Bean that finds three perpendicular directions in the mesh, and transforms
 * the mesh to this "local" coordinate system. Calculated directions are returned
 * so the method "getField" should be called exactly 12 times. Actually it is
 * matrix of transformation from new system to old.
 *
 */
public class LocalCoordSys extends DatabaseBean {

    /** method field value for FindBasisMatrix method.
     * @see #setField(java.lang.String, java.lang.Object)
     */
    public static final Integer MATRIX = new Integer(1);
    /** method field value for FindBasisNormal method.
     * @see #setField(java.lang.String, java.lang.Object)
     */
    public static final Integer NORMAL = new Integer(2);
    /** method field value for translation to the center only, without rotation.
     * @see #setField(java.lang.String, java.lang.Object)
     */
    public static final Integer CENTER = new Integer(3);
    /** method field value for no coordinate calculation - no transformation
     * will be performed.
     * @see #setField(java.lang.String, java.lang.Object)
     */
    public static final Integer NONE = new Integer(4);
    /** LocalCoordSys method successfully processed given mesh. The result
     * of each value of matrix field is available. Center can be detected
     * by values 0, 1 and 2 of matrix field.
     * @see #run
     */
    public static final long PROCESSED = 0L;
    /** LocalCoordSys method does not processed given mesh. The origin of the
     * current coordinate system is inside the bound-box of the mesh.
     * @see #run
     */
    public static final long INSIDE = 1L;
    /** LocalCoordSys method does not processed the mesh because method field
     * is set to LocalCoordSys.NONE.
     * @see #run
     */
    public static final long DISABLED = 2L;
    /**
     * Read cursor into matrix; each getField("matrix") call returns the next element and wraps
     * after 12.
     */
    private int index = 0;
    /**
     * Layout: elements 0-2 hold the center, then three basis rows of three values each.
     */
    private double[] matrix = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
    private Integer method = MATRIX;
    private boolean keepInside = true;

    public LocalCoordSys() {
        if (m_debugInfo) {
            System.out.println("LocalCoordSys bean loaded");
            System.out.println(getDiscription());
        }
    }

    public int getVersion() {
        return 0x00010002;
    }

    public String getAllPartVersionString() {
        return super.getAllPartVersionString() + " modified(20.03.2006)";
    }

    public String getDiscription() {
        return "LocalCoordSys bean calculates optimal coordinate system and applies transformation.\n"
                + "Fields: 1. \"method\"      type: Integer             default: LocalCoordSys.MATRIX\n"
                + "        2. \"matrix\"      type: Double   read-only  default: 0\n"
                + "        3. \"keepInside\"  type: Boolean             default: true";
    }

    // enumeration of fields' names
    private class Enum implements Enumeration {

        private int i = 0;

        public boolean hasMoreElements() {
            return (i < 3);
        }

        public Object nextElement() {
            i++;
            if (i == 1) {
                return "method";
            }
            if (i == 2) {
                return "matrix";
            }
            if (i == 3) {
                return "keepInside";
            }
            throw new NoSuchElementException();
        }
    };

    public Enumeration getFields() {
        return new Enum();
    }

    public String getDiscription(String field) {
        if (field.equals("method")) {
            return "method of coordinate system calculation, can be LocalCoordSys.MATRIX, LocalCoordSys.NORMAL, LocalCoordSys.CENTER or LocalCoordSys.NONE. NONE disables the algorithm at all.";
        }
        if (field.equals("matrix")) {
            return "get field value 12 times to obtain matrix";
        }
        if (field.equals("keepInside")) {
            return "do not recalculate translation if origin is inside bound-box";
        }
        return null;
    }

    public final String getType(String field) {
        // This method return type of field 'field'
        // If field not exist this method return null.
        if (field.equals("method")) {
            return "Integer";
        }
        if (field.equals("matrix")) {
            return "Double";
        }
        if (field.equals("keepInside")) {
            return "Boolean";
        }
        return null;
    }

    public final Object getDefaultValue(String field) {
        if (field.equals("method")) {
            return MATRIX;
        }
        if (field.equals("matrix")) {
            return new Double(0.0);
        }
        if (field.equals("keepInside")) {
            return new Boolean(true);
        }
        return null;
    }

    public final void setField(String field, Object obj) throws NoSuchElementException {
        if (field.equals("method")) {
            method = (Integer) obj;
            return;
        }
        if (field.equals("matrix")) {
            throw new RuntimeException("matrix is read-only");
        }
        if (field.equals("keepInside")) {
            keepInside = ((Boolean) obj).booleanValue();
            return;
        }
        throw new NoSuchElementException();
    }

    public final Object getField(String field) throws NoSuchElementException {
        if (field.equals("method")) {
            return method;
        }
        if (field.equals("matrix")) {
            Double res = new Double(matrix[index]);
            // The cursor is shared by every caller and never reset by run, so a partial read
            // shifts all later reads.
            index = (index + 1) % 12;
            return res;
        }
        if (field.equals("keepInside")) {
            return new Boolean(keepInside);
        }
        throw new NoSuchElementException();
    }

    public long run(Mesh objs[]) {
        // NONE returns before the mesh count is checked, so even an empty array yields DISABLED.
        if (method.equals(NONE)) {
            return DISABLED;
        }
        if (objs.length != 1) {
            throw new RuntimeException("LocalCoordSys can process only one Mesh");
        }
        if (keepInside) {
            BoundBox bounder = new BoundBox();
            bounder.meshBoundBox(objs[0]);
            Vec bbmin = bounder.bbMin();
            Vec bbmax = bounder.bbMax();
            // The origin lies inside or on the bound-box, so the mesh is left untouched. The
            // matrix becomes identity with a zero center.
            if (bbmin.x() <= 0 && bbmin.y() <= 0 && bbmin.z() <= 0 && bbmax.x() >= 0 && bbmax.y() >= 0 && bbmax.z() >= 0) {
                matrix = new double[12];
                for (int i = 0; i < 3; i++) {
                    // Indices 3, 7 and 11 are the diagonal of the 3x3 part that starts at offset
                    // 3.
                    matrix[i * 4 + 3] = 1;
                }
                return INSIDE;
            }
        }

        // FindBasisMatrix always runs because its center is needed for every method, and its basis
        // is reused unless NORMAL is selected.
        DatabaseBean bean = new FindBasisMatrix();
        if (bean.run(objs) == -1) {
            return -1;
        }
        double center[] = (double[]) bean.getField("center");
        double[] inverse = new double[12];
        for (int i = 0; i < 3; i++) {
            matrix[i] = center[i];
        }
        double basis[][];
        if (method.equals(CENTER)) {
            basis = new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        } else {
            if (method.equals(NORMAL)) {
                bean = new FindBasisNormal();
                if (bean.run(objs) == -1) {
                    return -1;
                }
            }
            basis = (double[][]) bean.getField("basis");
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                matrix[3 + i * 3 + j] = basis[i][j];
                // The inverse stores the transposed basis, so columns become rows. Elements 0-2
                // become -basis*center. For example, with identity basis and center (1,2,3), the
                // translation is (-1,-2,-3).
                inverse[3 + i + j * 3] = basis[i][j];
                inverse[i] -= center[j] * basis[i][j];
            }
        }
        // The mesh is moved into the local system, where the center maps to the origin and the
        // axes map to the basis vectors.
        objs[0].applyTransform(inverse);
        return PROCESSED;
    }

    public String getLastError() {
        return null;
    }

    public void setProgressClient(ProgressClient pc) {
    }
};
