/*
 * Keeps TreeElements sorted by m_param as an intrusive red-black tree whose parent, child and
 * colour links live in the elements, so an element sits in at most one tree at a time. put walks
 * down like a plain search tree, sending equal keys right, then fixAfterInsert recolours and
 * rotates. deleteEntry swaps a two-child element with its successor, unlinks it and runs
 * fixAfterDelete; replace relinks parents and m_root.
 */
package com.syrofen.jgdb.oracle.util.storage;

/**
 * Red-black tree of TreeElements ordered by m_param. Equal keys are allowed; an element is
 * deleted as that very object.
 */
public class Tree {

    private TreeElement m_root = null;

    private int m_size = 0;

    public int size() {
        return m_size;
    }

    public void clear() {
        m_root = null;
        m_size = 0;
    }

    /** The element with the smallest m_param, or null when the tree is empty. */
    public TreeElement firstEntry() {
        return m_root == null ? null : minimum(m_root);
    }

    /** An element whose m_param equals key, or null. */
    public TreeElement get(double key) {
        TreeElement x = m_root;
        while (x != null) {
            // Double.compare treats NaN as equal to NaN and puts -0.0 before 0.0.
            int c = Double.compare(key, x.m_param);
            // With duplicate keys, the first matching element met on the way down is returned.
            if (c == 0) return x;
            x = c < 0 ? x.left : x.right;
        }
        return null;
    }

    public void put(TreeElement e) {
        TreeElement y = null;
        TreeElement x = m_root;
        while (x != null) {
            y = x;
            x = Double.compare(e.m_param, x.m_param) < 0 ? x.left : x.right;
        }
        e.parent = y;
        e.left = null;
        e.right = null;
        // A new element starts red so black heights are unchanged and only a red-red pair can need
        // fixing.
        e.color = TreeElement.RED;
        if (y == null) m_root = e;
        else if (Double.compare(e.m_param, y.m_param) < 0) y.left = e;
        else y.right = e;
        m_size++;
        fixAfterInsert(e);
    }

    /** Removes e itself; nothing happens when e is not in this tree. */
    public void deleteEntry(TreeElement e) {
        // contains climbs parent links to the top, so an element from another tree, or one already
        // deleted, is ignored.
        if (e == null || !contains(e)) return;
        m_size--;
        if (e.left != null && e.right != null) {
            TreeElement s = minimum(e.right);
            // The successor has no left child, so after the swap e has at most one child; the
            // colours travel with the positions.
            swapPlaces(e, s);
        }
        TreeElement child = e.left != null ? e.left : e.right;
        if (child != null) {
            replace(e, child);
            // A red child gets no loop pass in fixAfterDelete and is simply painted black at its
            // end.
            if (e.color == TreeElement.BLACK) fixAfterDelete(child);
        } else if (e.parent == null) {
            m_root = null;
        } else {
            // Fixing runs while e is still linked, so e serves as the empty leaf whose parent and
            // sibling the fix needs; only then is it unlinked.
            if (e.color == TreeElement.BLACK) fixAfterDelete(e);
            replace(e, null);
        }
        // Cleared links make a later contains(e) return false.
        e.left = e.right = e.parent = null;
    }

    private boolean contains(TreeElement e) {
        TreeElement x = e;
        while (x.parent != null) x = x.parent;
        return x == m_root && m_root != null;
    }

    private static TreeElement minimum(TreeElement x) {
        while (x.left != null) x = x.left;
        return x;
    }

    private void replace(TreeElement old, TreeElement by) {
        if (old.parent == null) m_root = by;
        else if (old.parent.left == old) old.parent.left = by;
        else old.parent.right = by;
        if (by != null) by.parent = old.parent;
    }

    /** Exchanges the tree positions (links and colours) of a node and its in-order successor s. */
    private void swapPlaces(TreeElement e, TreeElement s) {
        boolean c = e.color;
        e.color = s.color;
        s.color = c;
        TreeElement sRight = s.right;
        TreeElement sParent = s.parent;
        replace(e, s);
        s.left = e.left;
        s.left.parent = s;
        // When the successor is e's own right child, e becomes its right child.
        if (sParent == e) {
            s.right = e;
            e.parent = s;
        } else {
            s.right = e.right;
            s.right.parent = s;
            // Otherwise the successor was the leftmost node of e's right subtree, so it was its
            // parent's left child.
            sParent.left = e;
            e.parent = sParent;
        }
        e.left = null;
        e.right = sRight;
        if (sRight != null) sRight.parent = e;
    }

    private static boolean colorOf(TreeElement x) {
        // Null leaves count as black.
        return x == null ? TreeElement.BLACK : x.color;
    }

    /**
     * Needs x.right to be non-null; rotateRight likewise needs x.left.
     */
    private void rotateLeft(TreeElement x) {
        TreeElement y = x.right;
        x.right = y.left;
        if (y.left != null) y.left.parent = x;
        replace(x, y);
        y.left = x;
        x.parent = y;
    }

    private void rotateRight(TreeElement x) {
        TreeElement y = x.left;
        x.left = y.right;
        if (y.right != null) y.right.parent = x;
        replace(x, y);
        y.right = x;
        x.parent = y;
    }

    private void fixAfterInsert(TreeElement x) {
        while (x != m_root && x.parent.color == TreeElement.RED) {
            TreeElement p = x.parent;
            TreeElement g = p.parent;
            boolean leftSide = p == g.left;
            TreeElement uncle = leftSide ? g.right : g.left;
            // Red uncle: recolouring pushes the red-red conflict two levels up.
            if (colorOf(uncle) == TreeElement.RED) {
                p.color = TreeElement.BLACK;
                uncle.color = TreeElement.BLACK;
                g.color = TreeElement.RED;
                x = g;
                continue;
            }
            // Inner child: rotating turns it into the outer case.
            if (x == (leftSide ? p.right : p.left)) {
                x = p;
                if (leftSide) rotateLeft(x); else rotateRight(x);
                p = x.parent;
            }
            p.color = TreeElement.BLACK;
            g.color = TreeElement.RED;
            if (leftSide) rotateRight(g); else rotateLeft(g);
        }
        m_root.color = TreeElement.BLACK;
    }

    private void fixAfterDelete(TreeElement x) {
        while (x != m_root && colorOf(x) == TreeElement.BLACK) {
            TreeElement p = x.parent;
            boolean leftSide = x == p.left;
            TreeElement w = leftSide ? p.right : p.left;
            // Red sibling: rotating gives x a black sibling.
            if (colorOf(w) == TreeElement.RED) {
                w.color = TreeElement.BLACK;
                p.color = TreeElement.RED;
                if (leftSide) rotateLeft(p); else rotateRight(p);
                w = leftSide ? p.right : p.left;
            }
            TreeElement near = leftSide ? w.left : w.right;
            TreeElement far = leftSide ? w.right : w.left;
            // Both nephews black: the extra black moves up to p.
            if (colorOf(near) == TreeElement.BLACK && colorOf(far) == TreeElement.BLACK) {
                w.color = TreeElement.RED;
                x = p;
            } else {
                if (colorOf(far) == TreeElement.BLACK) {
                    near.color = TreeElement.BLACK;
                    w.color = TreeElement.RED;
                    if (leftSide) rotateRight(w); else rotateLeft(w);
                    w = leftSide ? p.right : p.left;
                }
                w.color = p.color;
                p.color = TreeElement.BLACK;
                far = leftSide ? w.right : w.left;
                if (far != null) far.color = TreeElement.BLACK;
                if (leftSide) rotateLeft(p); else rotateRight(p);
                // Setting x to the root ends the loop.
                x = m_root;
            }
        }
        // Painting x black absorbs the extra black and keeps the root black.
        x.color = TreeElement.BLACK;
    }
}
