package com.syrofen.jgdb.oracle.util.storage;

public class LoopElement {

    public LoopElement m_next;

    public LoopElement m_prev;

    /**
     * Return true if this element are inserted into some chain.
     * @return if this element are inserted into some chain
     */
    public boolean live() {
        // Only m_next marks membership; m_prev is left stale after kill.
        return m_next != null;
    }

    /**
     * Make this object is not into any chain.
     * This operation is save this object from double inserting.
     */
    public void kill() {
        m_next = null;
    }
}
