/*
 * Registers material fields; ambient intensity and shininess start at 0.2 and diffuse color at 0.8
 * grey, while emissive, specular and transparency are null.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFColor;
import com.syrofen.stdio.vrml.fields.SFFloat;

public class Material extends Node {

    public Material()
    {
        // Each non-null field gets two separately constructed equal objects, so changing one
        // slot's value object leaves the other unchanged.
        m_fields.addField("ambientIntensity", "SFFloat",    new SFFloat(0.2f),      new SFFloat(0.2f));
        m_fields.addField("diffuseColor", "SFColor",        new SFColor(0.8f, 0.8f, 0.8f),      new SFColor(0.8f, 0.8f, 0.8f));
        m_fields.addField("emissiveColor", "SFColor",       null,                               null);
        m_fields.addField("shininess", "SFFloat",           new SFFloat(0.2f),                  new SFFloat(0.2f));
        m_fields.addField("specularColor", "SFColor",       null,                               null);
        m_fields.addField("transparency", "SFFloat",        null,                               null);
    }
}
