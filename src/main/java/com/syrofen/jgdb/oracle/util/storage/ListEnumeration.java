package com.syrofen.jgdb.oracle.util.storage;

import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is java implementation of enumeration by list.
 * This class is for using in different places of code.
 */
public class ListEnumeration implements Enumeration {

    /**
     * Iterator over the list.
     * Using method next for upgrade this parameter.
     */
    private final ListIterator m_elem;

    /**
     * Create ListEnumeration for first element in list.
     * @param ll_mem list of elements
     */
    public static final ListEnumeration first(List ll_mem) {
        // The enumeration starts at index 0 and reflects the live list through its iterator.
        return new ListEnumeration(ll_mem.listIterator(0));
    }

    /**
     * Constructor which from List Iterator.
     * @param it ListIterator for create new enumeration
     */
    public ListEnumeration(ListIterator it) {
        m_elem = it;
    }

    /**
     * Tests if this enumeration contains more elements.
     * When we use hasMoreElements, it's checked existing of element after last one
     */
    public final boolean hasMoreElements() {
        return m_elem.hasNext();
    }

    /**
     * Returns the next element of this enumeration if this enumeration object has at least one more element to provide.
     * @return next element
     */
    public final Object nextElement() {
        return m_elem.next();
    }

}
