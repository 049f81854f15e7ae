/*
 * Registers one MFVec3f field, vector, with both value slots null.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;

public class Normal extends Node {

    public Normal()
    {
        m_fields.addField("vector", "MFVec3f", null, null);
    }
}
