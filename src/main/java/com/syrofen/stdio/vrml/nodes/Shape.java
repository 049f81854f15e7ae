/*
 * Registers two SFNode fields, appearance and geometry, both starting with null values.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;

public class Shape extends Node {

    public Shape()
    {
        m_fields.addField("appearance", "SFNode", null, null);
        m_fields.addField("geometry", "SFNode", null, null);
    }
}
