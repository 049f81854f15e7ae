package com.syrofen.jgdb.oracle.util.storage;

/**
 * A singly linked stack of ints.
 */
public class IntegerList {

    static public int IntegerList_EVALUE = -1;

    IntegerListEntry m_head;

    public IntegerList()
    {
        m_head = null;
    }

    public final void clear()
    {
        m_head = null;
    }

    static class IntegerListEntry {

        int m_value;

        IntegerListEntry m_next;

    }



    /** Push value into stack.
     * @param value value push into stack
     */
    public final void push(int value) {
        final IntegerListEntry entry = new IntegerListEntry();
        entry.m_value = value;
        entry.m_next = m_head;
        m_head = entry;
    }

    /** Pop value from stack.
     * @return last value into stack
     */
    public final int pop() {
        if (m_head == null) {
            return IntegerList_EVALUE;
        }

        final int popIndex = m_head.m_value;
        m_head = m_head.m_next;
        return popIndex;
    }

    /** Remove every entry holding value; the others keep their order.
     * @param value value taken out of the stack
     */
    public final void remove(int value) {
        IntegerListEntry previous = null;
        for (IntegerListEntry entry = m_head; entry != null; entry = entry.m_next) {
            if (entry.m_value != value) {
                previous = entry;
            } else if (previous == null) {
                m_head = entry.m_next;
            } else {
                previous.m_next = entry.m_next;
            }
        }
    }

}
