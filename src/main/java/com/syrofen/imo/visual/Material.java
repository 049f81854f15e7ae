/*
 * Holds the lighting properties of a VRML material as plain fields and moves them between this
 * object and a shape node. The node constructor and updateVRML walk the same chain: the shape's
 * "appearance" field, an Appearance node, its "material" field, then a Material node. Reading
 * stops at the first missing or wrong-typed link and keeps fallback values. Writing creates or
 * replaces missing links and then overwrites every property.
 */
package com.syrofen.imo.visual;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFColor;
import com.syrofen.stdio.vrml.fields.SFFloat;
import com.syrofen.stdio.vrml.fields.SFNode;
import com.syrofen.stdio.vrml.nodes.Appearance;

/**
 * Class definition of material.
 */
public class Material
{
    /**
     * Built once in the static block. The field and its arrays are public and mutable, so any
     * change made through it is seen by every user.
     */
    static public Material SELECTED_MATERIAL;

    /**
     * Each colour is an RGB array; updateVRML reads indices 0 to 2, so each array must hold at
     * least three elements.
     */
    public float[] diffuseColor;
    public float[] emissiveColor;
    public float[] specularColor;
    public float   shininess;
    public float   transparency;
    public float   ambientIntensity;

    static
    {
        // Only diffuse (0.4 grey) and emissive (0.6 grey) differ from the defaults; the other
        // fields keep the values set by the constructor.
        SELECTED_MATERIAL = new Material();
        SELECTED_MATERIAL.diffuseColor = new float[] { 0.4f, 0.4f, 0.4f };
        SELECTED_MATERIAL.emissiveColor = new float[] { 0.6f, 0.6f, 0.6f };
    }

    public Material()
    {
        diffuseColor = new float[] { 1.0f, 1.0f, 1.0f };
        emissiveColor = new float[] { 0.0f, 0.0f, 0.0f };
        specularColor = new float[] { 0.0f, 0.0f, 0.0f };
        shininess = 0.2f;
        transparency = 0f;
        ambientIntensity = 0.2f;
    }

    /**
     * Starts from the defaults, then switches to black diffuse and white emissive. If the chain
     * below ends early, the shape is left lit by emission alone.
     */
    public Material(Node shape)
    {
        this();
        diffuseColor = new float[] { 0.0f, 0.0f, 0.0f };
        emissiveColor = new float[] { 1.0f, 1.0f, 1.0f };

        // The cast throws ClassCastException if the field exists but is not an SFNode; the same
        // holds for the later casts.
        SFNode field = (SFNode)shape.getField("appearance");
        if (field == null)
            return;

        Node content = field.getValue();
        if (content == null)
            return;

        if (!content.getType().equals("Appearance"))
            return;

        field = (SFNode)content.getField("material");
        if (field == null)
            return;

        content = field.getValue();
        if (content == null)
            return;

        if (!content.getType().equals("Material"))
            return;

        // get content
        diffuseColor = new float[] { 0.8f, 0.8f, 0.8f };
        emissiveColor = new float[] { 0.0f, 0.0f, 0.0f };

        SFColor colorField = (SFColor)content.getField("diffuseColor");
        if (colorField != null && colorField.getValue() != null)
            diffuseColor = colorField.getValue();
        colorField = (SFColor)content.getField("emissiveColor");
        if (colorField != null && colorField.getValue() != null)
            emissiveColor = colorField.getValue();
        colorField = (SFColor)content.getField("specularColor");
        if (colorField != null && colorField.getValue() != null)
            specularColor = colorField.getValue();

        // A missing scalar field keeps the value set by this().
        SFFloat floatField = (SFFloat)content.getField("shininess");
        if (floatField != null)
            shininess = floatField.getValue();

        floatField = (SFFloat)content.getField("transparency");
        if (floatField != null)
            transparency = floatField.getValue();

        floatField = (SFFloat)content.getField("ambientIntensity");
        if (floatField != null)
            ambientIntensity = floatField.getValue();
    }

    /**
     * Any Appearance or Material node that is already in place is reused, so its fields other than
     * the six written here survive.
     */
    public void updateVRML(Node shape)
    {
        SFNode field = (SFNode)shape.getField("appearance");
        if (field == null)
        {
            field = new SFNode();
            shape.setField("appearance", field);
        }

        Node content = field.getValue();
        if (content == null || !content.getType().equals("Appearance"))
        {
            content = new Appearance();
            field.setValue(content);
        }

        field = (SFNode)content.getField("material");
        if (field == null)
        {
            field = new SFNode();
            content.setField("material", field);
        }

        content = field.getValue();
        if (content == null || !content.getType().equals("Material"))
        {
            content = new com.syrofen.stdio.vrml.nodes.Material();
            field.setValue(content);
        }

        // Each property gets a new field object, replacing whatever the node held before.
        content.setField("diffuseColor", new SFColor(diffuseColor[0], diffuseColor[1], diffuseColor[2]));
        content.setField("emissiveColor", new SFColor(emissiveColor[0], emissiveColor[1], emissiveColor[2]));
        content.setField("specularColor", new SFColor(specularColor[0], specularColor[1], specularColor[2]));
        content.setField("shininess", new SFFloat(shininess));
        content.setField("transparency", new SFFloat(transparency));
        content.setField("ambientIntensity", new SFFloat(ambientIntensity));
    }
}
