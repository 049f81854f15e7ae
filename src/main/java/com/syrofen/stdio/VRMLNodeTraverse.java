package com.syrofen.stdio;

import com.syrofen.stdio.vrml.Node;

/**
 * The VRMLNodeTraverse interface is used to read VRMLObject nodes (e.g.,
 * fields, nodes).
 */
public interface VRMLNodeTraverse {

    /** The startScene method is called when a scene is being parsed and
     * indicates to the VRMLGetTraverse implementation that a new Scene
     * is being loaded into some VRMLObject implementation.
     */
    void startScene();

    /**
     * The finishScene method is called when a scene parsing has been
     * finished and indicates to the VRMLGetTraverse implementation that a new Scene
     * was in some VRMLObject implementation.
     */
    void finishScene();

    /**
     * Attaches node to the parent node.
     *
     * @param field child-node field of the parent node.
     * @param node  existing node to link.
     */
    void attachNode(String field, Node node);

    /**
     * Adds a route to the current routing context. Each route is defined by
     * a starting node & starting field and an ending node and ending field.
     *
     * @param fromNode  the starting node for this route.
     * @param fromField the starting field for this route.
     * @param toNode    the ending node for this route.
     * @param toField   the ending field for this route.
     */
    void attachRoute(Node fromNode, String fromField, Node toNode, String toField);
}
