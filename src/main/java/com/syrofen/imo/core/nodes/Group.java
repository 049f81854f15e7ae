package com.syrofen.imo.core.nodes;

import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.UnknownNode;
import com.syrofen.stdio.vrml.fields.MFNode;

/**
 * VRML Group node: a node with children and no transform of its own.
 */
public class Group extends MONode {

    public void init(MOScene vrmlScene, Node source) {
        initSuperNode(vrmlScene, source);
        // A node that checkForUse takes as a USE gets no children of its own.
        if (checkForUse(vrmlScene, source)) {
            return;
        }
        MFNode children = (MFNode) source.getField("children");
        if (children == null) {
            return;
        }
        // Children are made the same way as the scene's root nodes.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.getValue(i);
            MONode node = MONode.create(child.getType());
            // A type with no class is kept as Unknown only when it was parsed as an UnknownNode.
            // Any other unknown child is dropped.
            if (node == null && child instanceof UnknownNode) {
                node = new Unknown(vrmlScene, child);
            }
            if (node != null) {
                addChild(node);
                node.init(vrmlScene, child);
            }
        }
    }

    protected void traverse(VRMLTraverse traversal, boolean selonly) {
        // With selonly, a node reported NOT_SELECTED is left out together with all of its
        // children.
        if (selonly && selected() == NOT_SELECTED) {
            return;
        }
        traversal.startNode(getNodeName(), getDefName());
        traverseFields(traversal);
        traversal.startField("children");
        traversal.startMFValue();
        MONode[] childs = getChilds();
        for (int i = 0; i < childs.length; i++) {
            childs[i].traverseOrUse(traversal, selonly);
        }
        traversal.finishMFValue();
        traversal.finishField();
        traversal.finishNode();
    }

    /** Writes the fields that come before the children; a Group has none */
    protected void traverseFields(VRMLTraverse traversal) {
    }
}
