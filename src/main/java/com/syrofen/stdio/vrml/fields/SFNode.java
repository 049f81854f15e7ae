/*
 * Holds a reference to one Node, filled through the traverser's getNode and written by letting the
 * node traverse itself, or as NULL when empty. Both read variants rethrow any exception from
 * getNode wrapped in a RuntimeException.
 */
package com.syrofen.stdio.vrml.fields;

import com.syrofen.stdio.VRMLGetTraverse;
import com.syrofen.stdio.VRMLTraverse;
import com.syrofen.stdio.vrml.Field;
import com.syrofen.stdio.vrml.Node;
import com.syrofen.stdio.vrml.SFField;

public class SFNode extends SFField {

    private Node m_node;

    public SFNode() {
    }

    public SFNode(Node node) {
        m_node = node;
    }

    public final void read(VRMLGetTraverse traverser) {
        try {
            m_node = traverser.getNode(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the one-argument read, except the given parent is passed to getNode instead of null.
     */
    public final void read(VRMLGetTraverse traverser, Node parent) {
        try {
            m_node = traverser.getNode(parent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final void traverse(VRMLTraverse traverser) {
        // An empty field is written out as NULL rather than skipped.
        if (m_node == null) {
            traverser.putNULL();
        } else {
            m_node.traverse(traverser);
        }
    }

    public final Node getValue() {
        return m_node;
    }

    public final void setValue(Node node) {
        m_node = node;
    }

    /**
     * The copy shares the same Node object; the node itself is not cloned.
     */
    public final Field cloneThis() {
        return new SFNode(m_node);
    }
}
