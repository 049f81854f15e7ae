/*
 * Registers transform fields: scale at (1, 1, 1), bounding box size at (-1, -1, -1), children
 * null, and the other vector and rotation fields at their types' no-argument values.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFRotation;
import com.syrofen.stdio.vrml.fields.SFVec3f;

public class Transform extends Node {

    public Transform()
    {
        // Each slot gets its own new object, so the two slots of a field never alias one instance.
        m_fields.addField("center", "SFVec3f",      new SFVec3f(),          new SFVec3f());
        m_fields.addField("children", "MFNode",     null,                   null);
        m_fields.addField("rotation", "SFRotation", new SFRotation(),       new SFRotation());
        m_fields.addField("scale", "SFVec3f",       new SFVec3f(1, 1, 1),   new SFVec3f(1, 1, 1));
        m_fields.addField("scaleOrientation", "SFRotation",     new SFRotation(), new SFRotation());
        m_fields.addField("translation", "SFVec3f",     new SFVec3f(),              new SFVec3f());
        m_fields.addField("bboxCenter", "SFVec3f",         new SFVec3f(),         new SFVec3f());
        m_fields.addField("bboxSize", "SFVec3f",           new SFVec3f(-1, -1, -1),    new SFVec3f(-1, -1, -1));
    }
}
