package com.syrofen.jgdb.oracle.util.storage;

import java.util.Enumeration;

/**
 * Double chain with number of elements.
 */
public class Loop {

    /**
     * Count of elements in chain.
     */
    private int m_size;

    /**
     * Head element of chain.
     */
    private LoopElement m_head;

    /**
     * Create a new loop.
     */
    public Loop() {
        // The head is a sentinel linking to itself; an empty loop has head.next == head.
        m_head = new LoopElement();
        m_head.m_next = m_head;
        m_head.m_prev = m_head;
        m_size = 0;
    }

    /**
     * Get count of elements in chain.
     * @return count of elements in chain
     */
    public final int getSize() {
        return m_size;
    }

    /**
     * get first element as enumeration,
     * if chain empty then enumeration is not ready be called.
     * @return return first element as enumeration.
     */
    public final Enumeration getFirst() {
        return new LoopEnumeration(m_head.m_next);
    }

    /**
     * Add element on top of chain
     */
    public final void addElement(LoopElement elem) {
        // Inserts directly after the sentinel, so newest elements come first.
        elem.m_next = m_head.m_next;
        elem.m_next.m_prev = elem;
        elem.m_prev = m_head;
        m_head.m_next = elem;
        m_size++;
    }

    /**
     * Insert elem after an other.
     * @param elem - element for inserting
     * @param after - element on which elem will be inserted after
     */
    public final void insertAfter(LoopElement elem, LoopElement after)
    {
        elem.m_next = after.m_next;
        elem.m_next.m_prev = elem;
        elem.m_prev = after;
        after.m_next = elem;
        m_size++;

    }

    /**
     * Remove element from chain
     */
    public final void removeElement(LoopElement elem) {
        // A killed element is skipped, which prevents a double removal from corrupting links and
        // size.
        if (!elem.live()) // elem in not inserted into chain
            return;
        if (m_size == 0) // error lockup chain empty
            return;

        elem.m_prev.m_next = elem.m_next;
        elem.m_next.m_prev = elem.m_prev;
        m_size--;

        elem.kill();
    }

    /**
     * clear chain, deleting all elements.
     */
    public final void clear() {
        LoopElement le = m_head.m_next;
        // Advance before killing, since kill clears m_next of the element just left.
        while (le != m_head) {
            le = le.m_next;
            le.m_prev.kill();
        }
        m_head.m_next = m_head;
        m_head.m_prev = m_head;
        m_size = 0;
    }

}
