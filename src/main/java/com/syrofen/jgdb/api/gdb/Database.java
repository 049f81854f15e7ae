/*
 * Abstract base for a mesh database backend. A static factory loads an implementation by
 * reflection, and the abstract methods create, delete, count and enumerate meshes and points and
 * clone a mesh. Callers must check the result of create for null.
 */
package com.syrofen.jgdb.api.gdb;

import java.util.Enumeration;

/**
 * Backends are found by name: the gdblib argument picks the package
 * com.syrofen.jgdb.<gdblib>.gdb.RDatabase.
 */
public abstract class Database {
    /**
     * For example, gdblib "x" loads com.syrofen.jgdb.x.gdb.RDatabase. A missing class or a failed
     * instantiation prints a message and yields null. The class needs an accessible no-argument
     * constructor, and a class that is not a Database throws ClassCastException.
     */
    public static final Database create (String gdblib) {

        String javagdburi = "com.syrofen.jgdb." + gdblib +
                ".gdb.RDatabase";
        Class lClass = null;
        try {
        lClass = Class.forName (javagdburi);
        } catch (ClassNotFoundException e) {
            System.out.println("Database class not found in this package");
        }
        Database gdb = null;
        if (lClass != null) {
            try {
                gdb = (Database)lClass.newInstance();
            } catch (InstantiationException e) {
                System.out.println(e.toString());
            } catch (IllegalAccessException e) {
                System.out.println(e.toString());
            }
        }
        return gdb;
    }
    
    public abstract Mesh newMesh ();
    public abstract void deleteMesh (Mesh mesh);
    public abstract int meshCount ();
    public abstract Enumeration meshFirst ();
    
    /**
     * A point can be made from a Vec or from a raw coordinate array.
     */
    public abstract Point newPoint (Vec pos);
    public abstract Point newPoint (double pos[]);
    public abstract void deletePoint (Point point);
    public abstract int pointCount ();
    public abstract Enumeration pointFirst ();

    public abstract Mesh clone(Mesh m);
}
