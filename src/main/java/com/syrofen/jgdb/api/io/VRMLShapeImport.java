package com.syrofen.jgdb.api.io;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;

/**
 * This class represents an API for importing shapes from VRML set.
 * Implementations are loaded by package name.
 */
public abstract class VRMLShapeImport {

    /**
     * Creates VRMLShapeImport object from the given package
     * @param pack - package name
     * @return the importer object, or null if it cannot be created
     */
    public static final VRMLShapeImport create(String pack) {
        // Same scheme as the exporter: the class name is the package fragment wrapped in a fixed
        // prefix and suffix, so every backend package must provide a class named RVRMLShapeImport
        // in its io subpackage.
        String className = "com.syrofen.jgdb." + pack + ".io.RVRMLShapeImport";

        Class instance = null;
        try {
            instance = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            System.out.println("VRMLShapeImport class not found in this package");
        }

        if (instance != null) {
            try {
                // A loaded class that is not a VRMLShapeImport makes this cast throw instead of
                // returning null.
                return (VRMLShapeImport)instance.newInstance();
            } catch (InstantiationException instantiationexception) {
                System.out.println(instantiationexception.toString());
            } catch (IllegalAccessException illegalaccessexception) {
                System.out.println(illegalaccessexception.toString());
            }
        }
        return null;
    }



    /**
     * Import shape(s) into database
     * @param database - to import to
     * @param path - of the file to import
     * @param options - import options
     * @return imported mesh
     */
    public abstract Mesh shapeImport(Database database, String path, int options);

}
