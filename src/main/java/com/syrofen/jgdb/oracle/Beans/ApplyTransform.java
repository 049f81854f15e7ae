/*
 * Applies one 12-element matrix, through Mesh.applyTransform, to every mesh passed to run, and
 * exposes that matrix as a bean with the single field "matrix". The matrix is filled one element
 * at a time: each setField call writes the slot under a shared cursor and moves the cursor on,
 * wrapping after 12. getField reads through the same cursor, so reads and writes move one common
 * position and never address an element by index.
 */
package com.syrofen.jgdb.oracle.Beans;

import com.syrofen.jgdb.api.gdb.DatabaseBean;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.ProgressClient;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class represents javaBean which is responsible
 * for applying some transformation to mesh(s).
 */
public class ApplyTransform extends DatabaseBean {

    public ApplyTransform() {
        if (m_debugInfo) {
            System.out.println("ApplyTransform bean loaded");
            System.out.println(getDiscription());
        }
    }

    public String getDiscription() {
        return "ApplyTransform bean applies transformation to meshes through Mesh.applyTransform.\n"
                + "Fields: 1. \"matrix\"  type: Double  default: 0";
    }

    /**
     * Yields the single field name "matrix" once; a second nextElement call throws
     * NoSuchElementException.
     */
    private class Enum implements Enumeration {
        private int i = 0;

        public boolean hasMoreElements() {
            return i < 1;
        }

        public Object nextElement() {
            i++;
            if (i == 1) {
                return "matrix";
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    public Enumeration getFields() {
        return new Enum();
    }

    public String getDiscription(String field) {
        if (field.equals("matrix")) {
            return "set this field 12 times to form the matrix";
        } else {
            return null;
        }
    }
    public final String getType(String field) {
        if (field.equals("matrix")) {
            return "Double";
        } else {
            return null;
        }
    }
    public final Object getDefaultValue(String field) {
        if (field.equals("matrix")) {
            return new Double(0);
        } else {
            return null;
        }
    }
    /**
     * Cursor shared by setField and getField; on a fresh bean, 12 writes bring it back to 0, so a
     * 13th write overwrites element 0.
     */
    private int index = 0;
    private double[] matrix = {0,0,0,1, 0,0,0,1, 0,0,0,1};
    public final void setField(String field, Object value) {
        if (field.equals("matrix")) {
            // Throws ClassCastException unless value is a Double.
            matrix[index] = ((Double)value).doubleValue();
            index = (index + 1) % 12;
        } else {
            throw new NoSuchElementException();
        }
    }
    public final Object getField(String field) {
        if (field.equals("matrix")) {
            Double value = new Double(matrix[index]);
            index = (index + 1) % 12;
            return value;
        } else {
            throw new NoSuchElementException();
        }
    }

    public long run(Mesh[] meshData) {
        int n = meshData.length;
        for (int i = 0; i < n; i++) {
            meshData[i].applyTransform(matrix);
        }
        // Returns the number of meshes transformed, so an empty array gives 0 and changes nothing.
        return n;
    }

    public String getLastError() {
        return null;
    }

    public void setProgressClient(ProgressClient pclient) {
    }

}
