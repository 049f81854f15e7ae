/*
 * Returns each element of a Loop ring in turn, starting from the given one, and never reports an
 * end, so callers must stop by count.
 */
package com.syrofen.jgdb.oracle.util.storage;

import java.util.Enumeration;

public class LoopEnumeration implements Enumeration {

    private LoopElement m_elem;

    public LoopEnumeration(LoopElement elem) {
        m_elem = elem;
    }

    public final boolean hasMoreElements() {
        return true;
    }

    public final Object nextElement() {

        m_elem = m_elem.m_next;
        return m_elem.m_prev;

    }

}
