/*
 * Registers one MFVec3f field, point, with both value slots null.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;

public class Coordinate extends Node {

    public Coordinate()
    {
        m_fields.addField("point", "MFVec3f", null, null);
    }
}
