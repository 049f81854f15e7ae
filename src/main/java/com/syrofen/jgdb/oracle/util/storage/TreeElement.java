package com.syrofen.jgdb.oracle.util.storage;

/**
 * Elements of rb-tree.
 * This class keeping for each element color and param.
 */
public class TreeElement {

    /**
     * RED color of rb-tree element.
     */
    public static final boolean RED = false;

    /**
     * BLACK color of rb-tree element.
     */
    public static final boolean BLACK = true;

    /**
     * param leads this element on parent
     */
    public double m_param;

    /**
     * Link on left child.
     */
    TreeElement left = null;

    /**
     * Link on right child.
     */
    TreeElement right = null;

    /**
     * Link on parent.
     */
    TreeElement parent;

    /**
     * Color of element.
     */
    boolean color = BLACK;

}
