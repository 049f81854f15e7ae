/*
 * Registers the fields of an indexed face set: four SFNode references to color, coordinate, normal
 * and texture coordinate nodes, MFInt32 index lists, and boolean flags.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFBool;

public class IndexedFaceSet extends Node {

    public IndexedFaceSet()
    {
        // Node references and MFInt32 index lists start null in both value slots; no empty list is
        // created here.
        m_fields.addField("color", "SFNode", null, null);
        m_fields.addField("coord", "SFNode", null, null);
        m_fields.addField("normal", "SFNode", null, null);
        m_fields.addField("texCoord", "SFNode", null, null);

        // Every SFBool flag gets a separate true instance per slot, so the two slots never share
        // one object.
        m_fields.addField("ccw", "SFBool", new SFBool(true), new SFBool(true));
        m_fields.addField("colorIndex", "MFInt32", null, null);
        m_fields.addField("colorPerVertex", "SFBool", new SFBool(true), new SFBool(true));
        m_fields.addField("convex", "SFBool", new SFBool(true), new SFBool(true));
        m_fields.addField("coordIndex", "MFInt32", null, null);
        m_fields.addField("creaseAngle", "SFFloat", null, null);
        m_fields.addField("normalIndex", "MFInt32", null, null);
        m_fields.addField("normalPerVertex", "SFBool", new SFBool(true), new SFBool(true));
        m_fields.addField("solid", "SFBool", new SFBool(true), new SFBool(true));
        m_fields.addField("texCoordIndex", "MFInt32", null, null);
    }
}
