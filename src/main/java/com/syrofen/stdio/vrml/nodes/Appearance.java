/*
 * Declares the VRML Appearance node's three SFNode fields, material, texture and textureTransform,
 * each starting with null values.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;

public class Appearance extends Node {

    public Appearance()
    {
        m_fields.addField("material", "SFNode", null, null);
        m_fields.addField("texture", "SFNode", null, null);
        m_fields.addField("textureTransform", "SFNode", null, null);
    }
}
