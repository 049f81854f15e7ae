/*
 * Registers a group's children list and bounding box fields, passing each field's value twice.
 */
package com.syrofen.stdio.vrml.nodes;

import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.fields.SFVec3f;

public class Group extends Node {

    public Group()
    {
        m_fields.addField("children", "MFNode",     null,               null);
        m_fields.addField("bboxCenter", "SFVec3f",  new SFVec3f(),      new SFVec3f());
        // (-1, -1, -1) is the VRML sentinel for an unspecified bounding box.
        m_fields.addField("bboxSize",   "SFVec3f",  new SFVec3f(-1, -1, -1),  new SFVec3f(-1, -1, -1));
    }
}
