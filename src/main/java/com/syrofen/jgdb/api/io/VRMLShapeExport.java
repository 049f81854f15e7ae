package com.syrofen.jgdb.api.io;

import com.syrofen.jgdb.api.gdb.Mesh;

/**
 * This class represents an API for exporting shapes from database into VRML set.
 * Implementations are loaded by package name.
 */
public abstract class VRMLShapeExport {

    /**
     * Builds the implementation class name from the package fragment and instantiates it through
     * its no-argument constructor. Returns null when the class is missing or cannot be
     * instantiated, so callers must check the result.
     */
    public static final VRMLShapeExport create(String pack) {
        String className = "com.syrofen.jgdb." + pack + ".io.RVRMLShapeExport";

        Class instance = null;
        try {
            instance = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            System.out.println("VRMLShapeExport class not found in this package");
        }

        if (instance != null) {
            try {
                // The cast throws ClassCastException if the loaded class does not extend
                // VRMLShapeExport; that exception is not caught here.
                return (VRMLShapeExport)instance.newInstance();
            } catch (InstantiationException instantiationexception) {
                System.out.println(instantiationexception.toString());
            } catch (IllegalAccessException illegalaccessexception) {
                System.out.println(illegalaccessexception.toString());
            }
        }
        return null;
    }


    /**
     * Export shape(s) from mesh.
     * @param mesh - mesh to export
     * @param path - file path to write the result
     * @param options - export options
     * @return true if succesful
     */
    public abstract boolean shapeExport(Mesh mesh, String path, int options);

}
