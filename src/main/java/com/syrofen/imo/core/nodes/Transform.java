/*
 * Treats a VRML Transform as a Group with a single matrix. init reads the children through Group,
 * then folds translation, rotation, scale, scaleOrientation and center into the matrix with
 * Pos.TransformToPos. On write, Pos.PosToTransform splits the matrix back into four fields, which
 * Group.traverse emits before the children. No center field is written.
 */
package com.syrofen.imo.core.nodes;

import com.syrofen.imo.core.MOScene;
import com.syrofen.jgdb.oracle.util.math.Pos;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFRotation;
import com.syrofen.stdio.vrml.fields.SFVec3f;

/**
 * VRML Transform node: a group whose children are placed by its matrix.
 */
public class Transform extends Group {

    public boolean isTransform() {
        return true;
    }

    public void init(MOScene vrmlScene, Node source) {
        super.init(vrmlScene, source);
        // A USE instance stops here and gets no matrix of its own.
        if (isUse()) {
            return;
        }
        setMatrix(Pos.TransformToPos(
                vec3(source, "translation", 0),
                rotation(source, "rotation"),
                vec3(source, "scale", 1),
                rotation(source, "scaleOrientation"),
                vec3(source, "center", 0)));
    }

    /**
     * A missing field, or one with no value, gives all three components the default, which is 0
     * for translation and center and 1 for scale.
     */
    private static float[] vec3(Node source, String name, float missing) {
        SFVec3f field = (SFVec3f) source.getField(name);
        if (field == null || field.getValue() == null) {
            return new float[] {missing, missing, missing};
        }
        return field.getValue();
    }

    private static float[] rotation(Node source, String name) {
        SFRotation field = (SFRotation) source.getField(name);
        if (field == null || field.getValue() == null) {
            // The default is a zero angle about z, which leaves the children unrotated.
            return new float[] {0, 0, 1, 0};
        }
        return field.getValue();
    }

    /** The matrix is written back as translation, rotation, scale and scaleOrientation */
    protected void traverseFields(VRMLTraverse traversal) {
        // Without a matrix no fields are written, so readers fall back to the VRML defaults.
        if (m_matrix == null) {
            return;
        }
        float[] translation = new float[3];
        float[] rotation = new float[4];
        float[] scale = new float[3];
        float[] scaleOrientation = new float[4];
        Pos.PosToTransform(m_matrix, translation, rotation, scale, scaleOrientation);
        traversal.startField("translation");
        traversal.putVec3f(translation[0], translation[1], translation[2]);
        traversal.finishField();
        traversal.startField("rotation");
        traversal.putRotation(rotation[0], rotation[1], rotation[2], rotation[3]);
        traversal.finishField();
        traversal.startField("scale");
        traversal.putVec3f(scale[0], scale[1], scale[2]);
        traversal.finishField();
        traversal.startField("scaleOrientation");
        traversal.putRotation(scaleOrientation[0], scaleOrientation[1], scaleOrientation[2], scaleOrientation[3]);
        traversal.finishField();
    }
}
