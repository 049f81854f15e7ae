package com.syrofen.imo.core.nodes;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Node;

/**
 * A node of a type the scene has no class for; it keeps the parsed node and writes it back as it
 * was read.
 */
public class Unknown extends MONode {

    private final Node m_source;

    public Unknown(MOScene vrmlScene, Node source) {
        setScene(vrmlScene);
        m_source = source;
    }

    public void init(MOScene vrmlScene, Node source) {
        initSuperNode(vrmlScene, source);
    }

    protected void traverse(VRMLTraverse traversal, boolean selonly) {
        if (selonly && selected() == NOT_SELECTED) {
            return;
        }
        // The parsed node is written under this node's current DEF name, so a renamed node keeps
        // its new name.
        m_source.setName(getDefName());
        m_source.traverse(traversal);
    }
}
