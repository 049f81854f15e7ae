/*
 * Wraps a parsed VRML Shape: init tries to build a Geometry with normals from the source, and
 * traverse writes the shape back out. When a Geometry exists, a freshly built IndexedFaceSet of
 * its points and triangles replaces the shape's geometry field and the material is updated;
 * otherwise the source is written as it was read. Shapes without a source get a new Shape node at
 * write time, and a selection-only write skips unselected shapes.
 */
package com.syrofen.imo.core.nodes;

import com.syrofen.imo.core.MOException;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.visual.Geometry;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.MFInt32;
import com.syrofen.stdio.vrml.fields.MFVec3f;
import com.syrofen.stdio.vrml.fields.SFBool;
import com.syrofen.stdio.vrml.fields.SFFloat;
import com.syrofen.stdio.vrml.fields.SFNode;
import com.syrofen.stdio.vrml.nodes.Coordinate;
import com.syrofen.stdio.vrml.nodes.IndexedFaceSet;

/**
 * VRML Shape node. A shape whose geometry is an IndexedFaceSet holds it as a Geometry; any other
 * shape (a primitive, say) has no Geometry and is written back as it was read.
 */
public class Shape extends MONode {

    private Geometry m_geometry = null;

    /** The parsed shape; null for shapes made by the tools */
    private Node m_source = null;

    public boolean isShape() {
        return true;
    }

    public Geometry getGeometry() {
        return m_geometry;
    }

    public void setGeometry(Geometry geometry) {
        m_geometry = geometry;
    }

    public void init(MOScene vrmlScene, Node source) {
        initSuperNode(vrmlScene, source);
        // A USE instance keeps nothing of its own, so m_source and m_geometry stay null.
        if (checkForUse(vrmlScene, source)) {
            return;
        }
        m_source = source;
        try {
            m_geometry = new Geometry(source);
            m_geometry.calcNormals();
        } catch (MOException e) {
            // If building the Geometry or its normals throws MOException, there is no Geometry,
            // and traverse writes the parsed node unchanged.
            m_geometry = null;
        }
    }

    protected void traverse(VRMLTraverse traversal, boolean selonly) {
        if (selonly && selected() == NOT_SELECTED) {
            return;
        }
        // The parsed node itself is changed: its geometry field is replaced on every write.
        Node shape = m_source != null ? m_source : new com.syrofen.stdio.vrml.nodes.Shape();
        if (m_geometry != null) {
            SFNode geometry = (SFNode) shape.getField("geometry");
            Node oldFaceSet = geometry != null ? geometry.getValue() : null;
            Node faceSet = createFaceSet(m_geometry);
            // A DEF'd face set keeps its name; a USE'd one is written out in full.
            if (oldFaceSet != null && !oldFaceSet.isUse()) {
                faceSet.setName(oldFaceSet.getName());
            }
            shape.setField("geometry", new SFNode(faceSet));
            m_geometry.getMaterialObject().updateVRML(shape);
        }
        // The node's DEF name overrides whatever name the source node had.
        shape.setName(getDefName());
        shape.traverse(traversal);
    }

    /** Builds an IndexedFaceSet of the geometry's points and triangles */
    private static Node createFaceSet(Geometry geometry) {
        // Only the first getPointsCount() points are copied from the coord array.
        float[] points = new float[geometry.getPointsCount() * 3];
        System.arraycopy(geometry.getCoordArray(), 0, points, 0, points.length);
        MFVec3f point = new MFVec3f();
        point.setArray(points);
        Node coordinate = new Coordinate();
        coordinate.setField("point", point);

        int[] index = geometry.getIndexArray();
        // Each triangle becomes four entries ending in -1; for example, 6 indices a b c d e f give
        // 8 entries: a b c -1 d e f -1. Integer division drops any trailing indices that do not
        // fill a whole triangle.
        int[] faces = new int[geometry.getIndexArraySize() / 3 * 4];
        for (int i = 0, j = 0; j < faces.length; i += 3) {
            faces[j++] = index[i];
            faces[j++] = index[i + 1];
            faces[j++] = index[i + 2];
            faces[j++] = -1;
        }
        MFInt32 coordIndex = new MFInt32();
        coordIndex.setArray(faces);

        Node faceSet = new IndexedFaceSet();
        faceSet.setField("coord", new SFNode(coordinate));
        faceSet.setField("coordIndex", coordIndex);
        faceSet.setField("ccw", new SFBool(geometry.getCCW()));
        faceSet.setField("solid", new SFBool(geometry.getOneSided()));
        faceSet.setField("creaseAngle", new SFFloat(geometry.getCreaseAngle()));
        return faceSet;
    }
}
