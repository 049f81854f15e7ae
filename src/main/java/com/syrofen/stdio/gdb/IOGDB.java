/*
 * Walks a VRML scene graph and turns each IndexedFaceSet it reaches into a triangle mesh in a
 * database. processSceneToDatabase stores the target database in m_database and then dispatches
 * each root node by type. Transform and Group recurse through their children, Shape follows its
 * geometry field, and processIndexedFaceSet builds the mesh. m_database is shared state that is
 * set only for the length of that public call, so the private methods depend on being reached from
 * it. Nodes of any other type are skipped along with their subtrees.
 */
package com.syrofen.stdio.gdb;

import com.syrofen.jgdb.api.gdb.Database;
import com.syrofen.jgdb.api.gdb.Mesh;
import com.syrofen.jgdb.api.gdb.Vertex;
import com.syrofen.jgdb.oracle.util.tess.Delaunay;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.Scene;
import com.syrofen.stdio.vrml.fields.MFInt32;
import com.syrofen.stdio.vrml.fields.MFNode;
import com.syrofen.stdio.vrml.fields.MFVec3f;
import com.syrofen.stdio.vrml.fields.SFBool;
import com.syrofen.stdio.vrml.fields.SFFloat;
import com.syrofen.stdio.vrml.fields.SFNode;

/**
 * Converts the IndexedFaceSet geometry of a VRML scene into meshes of a database.
 */

public class IOGDB {

    /**
     * Target database for the conversion in progress; it is null outside processSceneToDatabase,
     * which sets and clears it while holding the instance lock.
     */
    private Database m_database = null;


    /**
     * Adds the meshes of all IndexedFaceSets found in the scene to the database.
     *
     * @param scene
     * @param database
     * @return always 0
     */
    public synchronized int processSceneToDatabase(Scene scene, Database database) {
        Node node;

        m_database = database;
        Object[] rootNodes = scene.getRootNodes();

        int retCode = 0;
        // Dispatches each root node by its type name; a node of any other type is ignored and its
        // children are never visited.
        for (int manyTime = 0; manyTime < rootNodes.length; manyTime++) {
            node = (Node) rootNodes[manyTime];
            String nodeType = node.getType();
            if (nodeType.equals("Transform")) {
                retCode += processTransform(node);
            } else if (nodeType.equals("Group")) {
                retCode += processGroup(node);
            } else if (nodeType.equals("Shape")) {
                retCode += processShape(node);
            } else if (nodeType.equals("IndexedFaceSet")) {
                retCode += processIndexedFaceSet(node);
            }
        }
        // Drops the reference so the database is not held between calls.
        m_database = null;
        return 0;
    }


    /**
     * @param transform
     * @return number of meshes created
     */
    private synchronized int processTransform(Node transform) {

        // Only the children are walked and no transform fields are read, so the meshes use the
        // untransformed point coordinates.
        return processGroup(transform);
    }

    /**
     * @param group
     * @return number of meshes created
     */
    private synchronized int processGroup(Node group) {
        // Sums the recursive results, giving the number of meshes created across the whole
        // subtree.
        MFNode children = (MFNode) group.getField("children");

        int retCode = 0;
        for (int manyTime = 0; manyTime < children.getLength(); manyTime++) {
            Node node = children.getValue(manyTime);
            String nodeType = node.getType();
            if (nodeType.equals("Transform")) {
                retCode += processTransform(node);
            } else if (nodeType.equals("Group")) {
                retCode += processGroup(node);
            } else if (nodeType.equals("Shape")) {
                retCode += processShape(node);
            } else if (nodeType.equals("IndexedFaceSet")) {
                retCode += processIndexedFaceSet(node);
            }
        }
        return retCode;
    }


    /**
     * @param shape
     * @return number of meshes created
     */
    private synchronized int processShape(Node shape) {
        Node ifs;
        // Follows the Shape's geometry field; a null geometry value yields 0 through the null
        // check in processIndexedFaceSet.
        SFNode IndexedFaceSet = (SFNode) shape.getField("geometry");
        ifs = IndexedFaceSet.getValue();

        return processIndexedFaceSet(ifs);
    }


    /**
     * @param ifs
     * @return 1 if a mesh was created, 0 otherwise
     */
    private synchronized int processIndexedFaceSet(Node ifs) {
        float[] coord;
        int[] index;

        if (ifs == null) {
            return 0;
        }

        // Without a coord field there are no points, so no mesh is made.
        SFNode coordF = (SFNode) ifs.getField("coord");
        if (coordF == null) {
            return 0;
        }

        Node Coord3D = coordF.getValue();

        MFInt32 indexies = (MFInt32) ifs.getField("coordIndex");

        coord = new float[0];
        index = new int[0];
        if (Coord3D != null) {
            MFVec3f points = (MFVec3f) Coord3D.getField("point");
            if (points != null) {
                coord = points.getArray();
            }
        }
        if (indexies != null) {
            index = indexies.getArray();
        }

        // A mesh is created only when both points and indices exist; for example, an empty
        // coordIndex returns 0 before the database is touched.
        if (coord.length == 0 || index.length == 0) {
            return 0;
        }

        Mesh mesh = m_database.newMesh();

        // Each optional attribute is copied only when its field is present; solid maps to a
        // one-sided mesh.
        SFFloat f = (SFFloat) ifs.getField("creaseAngle");
        if (f != null) {
            mesh.setCreaseAngle(f.getValue());
        }

        SFBool b = (SFBool) ifs.getField("ccw");
        if (b != null) {
            mesh.setCCW(b.getValue());
        }

        b = (SFBool) ifs.getField("solid");
        if (b != null) {
            mesh.setOneSided(b.getValue());
        }

        // Marks the points that coordIndex references, skipping the negative separators, so only
        // those points become database vertices. Unmarked slots in vertex stay null, but no face
        // ever refers to them.
        boolean[] vertexUsed = new boolean[coord.length / 3];
        for (int manyTime = index.length - 1; manyTime >= 0; manyTime--) {
            if (index[manyTime] >= 0) {
                vertexUsed[index[manyTime]] = true;
            }
        }
        Vertex[] vertex = new Vertex[coord.length / 3];
        double[] xyz = new double[3];
        for (int manyTime = 0; manyTime < coord.length / 3; manyTime++) {
            if (vertexUsed[manyTime]) {
                xyz[0] = coord[manyTime * 3 + 0];
                xyz[1] = coord[manyTime * 3 + 1];
                xyz[2] = coord[manyTime * 3 + 2];
                vertex[manyTime] = mesh.newVertex(m_database.newPoint(xyz));
            }
        }
        // Splits coordIndex into faces at each negative entry. For example, [0,1,2,-1,2,3,0,-1]
        // gives the faces [0,1,2] and [2,3,0], with i taking the values 0, 4 and 8. A last face
        // without a trailing -1 ends at n.
        int n = index.length;
        int i = 0;
        Delaunay del = new Delaunay();
        while (i < n) {
            int j = i;
            // faces are separated by negative indices
            while (j < n && index[j] >= 0) {
                j++;
            }
            int m = j - i;
            // A face with fewer than three indices cannot form a triangle and is skipped.
            if (m > 2) {
                Vertex[] face = new Vertex[j - i];
                for (int k = 0; k < m; k++) {
                    face[k] = vertex[index[i + k]];
                }
                // triangulate returns triples of positions within face, and each triple is mapped
                // back to Vertex objects.
                int[][] triang = del.triangulate(face, false);
                m = triang.length;
                for (int k = 0; k < m; k++) {
                    Vertex[] old = new Vertex[]{face[triang[k][0]], face[triang[k][1]], face[triang[k][2]]};
                    // A face that repeats a coordinate index maps both uses to the same Vertex
                    // object, so any triangle that uses it twice is degenerate and is dropped.
                    if (old[0] != old[1]
                            && old[0] != old[2]
                            && old[1] != old[2]) {
                        mesh.newTriangle(old);
                    }
                }
            }
            // Steps past the separator at j.
            i = j + 1;
        }
        // This counts as one mesh even when every triangle was dropped.
        return 1;
    }

}
